/*
 * Holds decoded intake totals, reconciliation status, per-client breakdown and the receiving
 * session.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires linesCostTotal and session; other absent fields become null or an empty list.
 */
@Serializable
data class IntakeSummaryResponse(
    val linesCostTotal: Double,
    val invoiceTotal: Double? = null,
    val amountPaid: Double? = null,
    val reconciliationStatus: String? = null,
    val clientBreakdown: List<ClientBreakdownDto> = emptyList(),
    val session: ReceivingSessionDto
)

/*
 * Holds one receiving session for kotlinx.serialization, carrying invoice, payment and markup
 * values as strings, plus an optional nested supplier and its lines.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, supplierId, status and both markup percents; the other fields may be
 * absent and then become null or an empty list.
 */
@Serializable
data class ReceivingSessionDto(
    val id: String,
    val supplierId: String,
    val status: String,
    val invoiceReference: String? = null,
    val invoiceTotal: String? = null,
    val amountPaid: String? = null,
    val bankReference: String? = null,
    val retailMarkupPercent: String,
    val bulkMarkupPercent: String,
    val reconciliationStatus: String? = null,
    val supplier: SupplierListDto? = null,
    val lines: List<ReceivingLineDto> = emptyList()
)

package com.obsano.scanner.data

import kotlinx.serialization.Serializable

// ── Invoice meta ────────────────────────────────────────────────────────────

@Serializable
data class UpdateIntakeMetaRequest(
    val invoiceReference: String?    = null,
    val invoiceTotal: Double?        = null,
    val amountPaid: Double?          = null,
    val bankReference: String?       = null,
    // Per-intake markup overrides
    val retailMarkupPercent: Double? = null,
    val bulkMarkupPercent: Double?   = null
)

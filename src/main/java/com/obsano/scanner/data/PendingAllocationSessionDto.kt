package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Pending allocation session.
 */
@Serializable
data class PendingAllocationSessionDto(
    val id: String,
    val supplierName: String,
    val completedAt: String? = null,
    val totalLines: Int,
    val pendingLines: Int
)

/*
 * Serializable request body naming a supplier, with optional retail and bulk markup percentages
 * that default to null.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class StartIntakeRequest(
    val supplierId: String,
    val retailMarkupPercent: Double? = null,
    val bulkMarkupPercent: Double? = null,
)

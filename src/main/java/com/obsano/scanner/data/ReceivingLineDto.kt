/*
 * Holds one line's serialized data: a product id, a quantity, three prices kept as strings, and
 * optional nested client, product and location entries.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization fills any missing optional field from its default: null, or an empty
 * location list.
 */
@Serializable
data class ReceivingLineDto(
    val id: String,
    val productId: String,
    val quantity: Int,
    val costPrice: String,
    val sellingPrice: String,
    val bulkPrice: String,
    val description: String? = null,
    val variantNotes: String? = null,
    val clientStore: ClientDto? = null,
    val product: BoxProductDto? = null,
    val locations: List<ReceivingLineLocationDto> = emptyList(),
    val stockAppliedAt: String? = null,
)

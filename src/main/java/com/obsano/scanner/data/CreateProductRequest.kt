/*
 * Serializable payload for creating a product, in which a title and three prices are required and
 * the rest may be omitted.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * When decoding, absent nullable fields become null, but a missing title or price makes decoding
 * fail.
 */
@Serializable
data class CreateProductRequest(
    val title: String,
    val costPrice: Double,
    val sellingPrice: Double,
    val bulkPrice: Double,
    val barcode: String? = null,
    val sku: String? = null,
    val supplierId: String? = null,
    val imageUrl: String? = null,
    val imageUrlSecondary: String? = null,
    val reorderPoint: Int? = null,
    val initialQuantity: Int? = null
)

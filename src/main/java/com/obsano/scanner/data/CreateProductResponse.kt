/*
 * Serializable product record; prices stay strings, and sku, barcode and imageUrl fall back to
 * null when absent.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateProductResponse(
    val id: String,
    val title: String,
    val sku: String? = null,
    val barcode: String? = null,
    val costPrice: String,
    val sellingPrice: String,
    val bulkPrice: String,
    val imageUrl: String? = null,
)

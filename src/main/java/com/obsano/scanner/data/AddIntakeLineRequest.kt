/*
 * Serializable request body for adding one intake line, carrying quantity, three prices and
 * locations, plus optional product, image and code details.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class AddIntakeLineRequest(
    val productId: String? = null,
    val createProduct: CreateProductRequest? = null,
    val description: String? = null,
    val quantity: Int,
    val costPrice: Double,
    val sellingPrice: Double,
    val bulkPrice: Double,
    val clientStoreId: String? = null,
    val variantNotes: String? = null,
    val imageUrl: String? = null,
    val imageUrlSecondary: String? = null,
    val alternateCode: String? = null,
    val locations: List<IntakeLocationInput>
)

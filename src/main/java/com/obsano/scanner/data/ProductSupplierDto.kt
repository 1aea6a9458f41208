package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Supplier linked to a product.
 */
@Serializable
data class ProductSupplierDto(
    val id: String,
    val name: String
)

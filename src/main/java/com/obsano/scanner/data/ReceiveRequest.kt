package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Receives [quantity] units of the product [productId] under [supplierBarcode].
 */
@Serializable
data class ReceiveRequest(
    val productId: String,
    val supplierBarcode: String,
    val quantity: Int,
)

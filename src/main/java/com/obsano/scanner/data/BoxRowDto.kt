/*
 * Serializable row that pairs a product id and a quantity with nested product details.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class BoxRowDto(val productId: String, val quantity: Int, val product: BoxProductDto)

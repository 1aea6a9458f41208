/*
 * Serializable supplier entry pairing an id and name with a required barcode string.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class SupplierListDto(
    val id: String,
    val name: String,
    val barcode: String,
)

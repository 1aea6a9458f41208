/*
 * Serializable storage-place record with box id, label and quantity, whose location fields default
 * to null when absent.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class StoragePlaceDto(
    val boxId: String,
    val label: String,
    val locationName: String? = null,
    val zone: String? = null,
    val aisle: String? = null,
    val shelf: String? = null,
    val quantity: Int
)

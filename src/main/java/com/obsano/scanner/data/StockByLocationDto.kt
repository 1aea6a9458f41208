/*
 * Serializable record pairing a location's id and name with an integer stock quantity.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class StockByLocationDto(
    val locationId: String,
    val locationName: String,
    val quantity: Int,
)

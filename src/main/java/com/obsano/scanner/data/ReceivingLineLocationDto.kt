/*
 * Serializable quantity held at one location, identified by locationId.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Because location defaults to null, serialized data may omit it.
 */
@Serializable
data class ReceivingLineLocationDto(
    val locationId: String,
    val quantity: Int,
    val location: LocationDto? = null
)

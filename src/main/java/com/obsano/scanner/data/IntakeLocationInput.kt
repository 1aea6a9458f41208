/*
 * Serializable quantity-at-location entry; storageBoxId is optional and defaults to null.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class IntakeLocationInput(
    val locationId: String,
    val quantity: Int,
    val storageBoxId: String? = null,
)

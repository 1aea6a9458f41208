/*
 * Serializable location record; a missing isDefault field decodes as false.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class LocationDto(val id: String, val name: String, val isDefault: Boolean = false)

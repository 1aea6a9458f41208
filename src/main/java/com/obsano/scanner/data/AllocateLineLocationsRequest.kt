/*
 * Serializable payload wrapping a list of IntakeLocationInput entries in a single locations
 * property.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class AllocateLineLocationsRequest(val locations: List<IntakeLocationInput>)

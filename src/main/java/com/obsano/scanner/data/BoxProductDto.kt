/*
 * Serializable record of a string id and a title, both required when decoded.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class BoxProductDto(
    val id: String,
    val title: String,
)

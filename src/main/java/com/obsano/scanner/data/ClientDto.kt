/*
 * Serializable pair of client id and name; both fields are required when decoding.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientDto(val id: String, val name: String)

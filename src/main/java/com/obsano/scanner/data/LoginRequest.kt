/*
 * Holds an email and password pair that kotlinx.serialization can encode and decode.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginRequest(
    val email: String,
    val password: String
)

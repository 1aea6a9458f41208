/*
 * Holds an access token, an integer expiresIn and a nested LoginUser, all serialized together by
 * kotlinx.serialization.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val expiresIn: Int,
    val user: LoginUser
)

package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, email or role; name and canViewCostPrice may be omitted.
 */
@Serializable
data class LoginUser(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String,
    // Defaults to true when the field is absent.
    val canViewCostPrice: Boolean = true,
)

/*
 * Serializable payload pairing a product ID with an integer delta; reason is optional and defaults
 * to null.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class AdjustRequest(
    val productId: String,
    val delta: Int,
    val reason: String? = null,
)

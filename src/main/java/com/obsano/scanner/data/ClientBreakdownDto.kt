/*
 * Serializable per-client cost total; clientStoreId defaults to null, so decoded input may omit
 * it.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class ClientBreakdownDto(
    val clientStoreId: String? = null,
    val clientName: String,
    val costTotal: Double,
)

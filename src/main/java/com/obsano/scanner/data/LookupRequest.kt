/*
 * Wraps a single code string in a kotlinx.serialization request body.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class LookupRequest(val code: String)

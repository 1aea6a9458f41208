/*
 * Serializable acknowledgement holding an ok flag; if decoded input omits ok, it defaults to true.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

@Serializable
data class OkResponse(val ok: Boolean = true)

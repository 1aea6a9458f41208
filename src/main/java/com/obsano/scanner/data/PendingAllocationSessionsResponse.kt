/*
 * Wraps pending allocation session entries in a serializable response object.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * A missing sessions field decodes as an empty list.
 */
@Serializable
data class PendingAllocationSessionsResponse(
    val sessions: List<PendingAllocationSessionDto> = emptyList()
)

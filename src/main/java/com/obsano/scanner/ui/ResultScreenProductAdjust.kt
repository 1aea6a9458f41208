package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.AdjustRequest
import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.data.OkResponse

// A blank reason is sent as null.
internal suspend fun productAdjust(
    appViewModel: AppViewModel,
    lookup: LookupResult.Product,
    delta: Int,
    adjustReason: MutableState<String>,
): OkResponse =
    appViewModel.api().adjust(AdjustRequest(lookup.id, delta, adjustReason.value.takeIf { it.isNotBlank() }))

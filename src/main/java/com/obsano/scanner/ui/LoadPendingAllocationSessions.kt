/*
 * Fetches the pending allocation sessions and returns just the response's sessions list.
 */
package com.obsano.scanner.ui

import com.obsano.scanner.data.PendingAllocationSessionDto

internal suspend fun loadPendingAllocationSessions(appViewModel: AppViewModel): List<PendingAllocationSessionDto> =
    appViewModel.api().pendingAllocationSessions().sessions

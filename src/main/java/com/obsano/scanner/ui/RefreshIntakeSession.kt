/*
 * Reloads one intake session by its id through the view model's API.
 */
package com.obsano.scanner.ui

import com.obsano.scanner.data.ReceivingSessionDto

internal suspend fun refreshIntakeSession(
    appViewModel: AppViewModel,
    sessionId: String,
): ReceivingSessionDto = appViewModel.api().getIntakeSession(sessionId)

/*
 * Fetches the mobile settings through the view model's API.
 */
package com.obsano.scanner.ui

import com.obsano.scanner.data.MobileSettingsResponse

internal suspend fun loadMobileSettings(appViewModel: AppViewModel): MobileSettingsResponse =
    appViewModel.api().settings()

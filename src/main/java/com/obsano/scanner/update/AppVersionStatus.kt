/*
 * Lists the outcomes of an update check. AppUpdateChecker.check returns only UpToDate,
 * UpdateAvailable with its links, or CheckFailed with a message, never Checking.
 */
package com.obsano.scanner.update

import com.obsano.scanner.data.AppReleaseManifest

sealed class AppVersionStatus {
    data object Checking : AppVersionStatus()
    data object UpToDate : AppVersionStatus()
    data class UpdateAvailable(
        val installedName: String,
        val installedCode: Int,
        val latest: AppReleaseManifest,
        val downloadPageUrl: String,
        val apkUrl: String,
    ) : AppVersionStatus()
    data class CheckFailed(val message: String) : AppVersionStatus()
}

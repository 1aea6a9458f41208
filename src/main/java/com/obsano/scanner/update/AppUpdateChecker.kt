/*
 * Compares the build code set in check with the version code in a release manifest from the
 * server, and reports the outcome as an AppVersionStatus. check gets the manifest from
 * fetchLatestManifest, which tries the API call first and the static version.json under the base
 * URL second. An exception from both attempts becomes CheckFailed instead of propagating.
 */
package com.obsano.scanner.update

import android.util.Log
import com.obsano.scanner.data.AppReleaseManifest
import com.obsano.scanner.network.MedleyApi

object AppUpdateChecker {

    private const val TAG = "MedleyBoxVersion"

    suspend fun check(api: MedleyApi): AppVersionStatus {
        val installedCode = 17
        val installedName = "1.0.15"
        // trimEnd drops any trailing slash, so the appended "/downloads" paths never hold a double
        // slash.
        val base = "https://stock.example".trimEnd('/')

        Log.i(TAG, "Runtime build: v$installedName ($installedCode) @ $base")

        return try {
            val manifest = fetchLatestManifest(api, base)

            Log.i(
                TAG,
                "Server release: v${manifest.versionName} (${manifest.versionCode})" +
                    manifest.updated?.let { " updated $it" }.orEmpty()
            )

            when {
                // Only the integer codes decide, and the names are only logged: server 18 against
                // installed 17 gives UpdateAvailable.
                manifest.versionCode > installedCode -> {
                    Log.w(
                        TAG,
                        "OUTDATED: installed=$installedCode server=${manifest.versionCode} — user must update"
                    )
                    AppVersionStatus.UpdateAvailable(
                        installedName = installedName,
                        installedCode = installedCode,
                        latest = manifest,
                        downloadPageUrl = "$base/downloads",
                        apkUrl = "$base/downloads/${manifest.apkFile.ifBlank { "medleybox-scanner-debug.apk" }}",
                    )
                }
                // A server code below the installed one still counts as up to date.
                manifest.versionCode < installedCode -> {
                    Log.i(TAG, "Installed build is newer than server manifest (dev build?)")
                    AppVersionStatus.UpToDate
                }
                else -> {
                    Log.i(TAG, "Up to date: v$installedName ($installedCode)")
                    AppVersionStatus.UpToDate
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Version check failed: ${e.message}", e)
            AppVersionStatus.CheckFailed(e.message ?: "Could not check for updates")
        }
    }

    // Falls back to the static manifest file when the API endpoint fails.
    private suspend fun fetchLatestManifest(api: MedleyApi, base: String): AppReleaseManifest {
        try {
            return api.releaseManifest()
        } catch (apiError: Exception) {
            Log.w(TAG, "API version check failed (${apiError.message}), trying /downloads/version.json")
        }
        return api.releaseManifestUrl("$base/downloads/version.json")
    }
}

/*
 * Holds an APK release's version, file name and optional size, checksum and update time as a
 * serializable record.
 */
package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * On decoding, any field with a default may be absent from the input.
 */
@Serializable
data class AppReleaseManifest(
    val versionName: String,
    val versionCode: Int,
    val apkFile: String = "example-scanner-debug.apk",
    val bytes: Long? = null,
    val sha256: String? = null,
    val updated: String? = null,
)

/*
 * Tracks the CAMERA permission for a Compose screen. The first state comes from a permission check
 * when the screen is composed. If the permission is not held, the state is Unknown and an effect
 * asks the system once on entry. The launcher's result then sets Granted or Denied. The returned
 * function resets the state to Unknown and asks again, for example after a refusal.
 */
package com.obsano.scanner.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/** Unknown while a request is open. */
enum class CameraPermissionState { Granted, Denied, Unknown }

/** The CAMERA permission's state, asked for at once when not held, and a function asking again. */
@Composable
fun rememberCameraPermissionState(): Pair<CameraPermissionState, () -> Unit> {
    val context = LocalContext.current
    // Plain remember: the state, and the permission check with it, is rebuilt each time the screen
    // enters composition again.
    var state by remember {
        mutableStateOf(
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                CameraPermissionState.Granted
            } else {
                CameraPermissionState.Unknown
            },
        )
    }
    // Denied comes only from a request's result, never from the first check.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        state = if (granted) CameraPermissionState.Granted else CameraPermissionState.Denied
    }
    // Declared after the launcher, whose registration must precede a launch.
    LaunchedEffect(Unit) {
        if (state != CameraPermissionState.Granted) launcher.launch(Manifest.permission.CAMERA)
    }
    val request: () -> Unit = {
        state = CameraPermissionState.Unknown
        launcher.launch(Manifest.permission.CAMERA)
    }
    return state to request
}

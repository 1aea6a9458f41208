/*
 * Runs photo capture for the add-line form and returns the result through the back stack. The
 * route's sessionId and draftId name the add-line entry below this one, and slot chooses which of
 * that entry's two photo keys receives the file's absolute path. Back pops without storing
 * anything, so the form keeps whatever photo it had before.
 */
package com.obsano.scanner

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obsano.scanner.ui.ProductPhotoCaptureScreen
import java.io.File

// Photo capture for one of the two photo slots of an intake line; renders nothing without sessionId and draftId
@Composable
internal fun IntakePhotoRoute(entry: NavBackStackEntry, nav: NavHostController) {
    val sessionId = entry.arguments?.getString("sessionId") ?: return
    val draftId = entry.arguments?.getString("draftId") ?: return
    // A missing slot falls back to the first photo slot.
    val slot = entry.arguments?.getString("slot") ?: "1"
    ProductPhotoCaptureScreen(
        onPhotoCaptured = { file -> returnCapturedPhoto(slot, nav, sessionId, draftId, file) },
        onBack = { nav.popBackStack() }
    )
}

// Hands the captured photo path back to the add-line screen and returns to it
private fun returnCapturedPhoto(slot: String, nav: NavHostController, sessionId: String, draftId: String, file: File) {
    // Any slot value other than "2" writes to the first photo key.
    val key = if (slot == "2") "capturedPhotoPath2" else "capturedPhotoPath1"
    // The add-line entry for these same ids must be on the back stack, or getBackStackEntry
    // throws. Its saved state carries the path back to that screen.
    nav.getBackStackEntry("intake_add_line/$sessionId/$draftId")
        .savedStateHandle[key] = file.absolutePath
    // Pop only after the path is stored, so the add-line screen sees it on return.
    nav.popBackStack()
}

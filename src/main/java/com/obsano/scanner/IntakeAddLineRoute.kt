/*
 * Hosts the add-line destination for one draft. It reads the session and draft ids from the route
 * arguments and watches three keys in its own entry's saved state, which the scan and photo
 * screens fill. It passes those values and the navigation callbacks to IntakeAddLineScreen. A
 * result stays in saved state until the screen reports it as consumed, and then its key is
 * removed.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.IntakeAddLineScreen

internal class IntakeAddLineRoute(
    private val appViewModel: AppViewModel,
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If either id argument is missing, this entry renders nothing instead of a screen built
        // from a partial route.
        val sessionId = entry.arguments?.getString("sessionId") ?: return
        val draftId = entry.arguments?.getString("draftId") ?: return
        // Results handed back by the scan and photo screens.
        val scannedBarcode by entry.savedStateHandle
            .getStateFlow<String?>("scannedBarcode", null)
            .collectAsStateWithLifecycle()
        val capturedPhotoPath1 by entry.savedStateHandle
            .getStateFlow<String?>("capturedPhotoPath1", null)
            .collectAsStateWithLifecycle()
        val capturedPhotoPath2 by entry.savedStateHandle
            .getStateFlow<String?>("capturedPhotoPath2", null)
            .collectAsStateWithLifecycle()
        // The scan route finds this entry again by building intake_add_line/sessionId/draftId, so
        // onOpenScan must forward the same two ids unchanged.
        IntakeAddLineScreen(
            sessionId = sessionId,
            draftId = draftId,
            viewModel = appViewModel,
            scannedBarcode = scannedBarcode,
            onScannedBarcodeConsumed = {
                entry.savedStateHandle.remove<String>("scannedBarcode")
            },
            capturedPhotoPath1 = capturedPhotoPath1,
            capturedPhotoPath2 = capturedPhotoPath2,
            onCapturedPhotoConsumed = { slot ->
                when (slot) {
                    // Slot 1 clears the first photo path, and every other slot number, not only 2,
                    // clears the second.
                    1 -> entry.savedStateHandle.remove<String>("capturedPhotoPath1")
                    else -> entry.savedStateHandle.remove<String>("capturedPhotoPath2")
                }
            },
            onOpenScan = { nav.navigate("intake_scan/$sessionId/$draftId") },
            onOpenPhoto = { slot -> nav.navigate("intake_photo/$sessionId/$draftId/$slot") },
            onBack = { nav.popBackStack() },
            onSavedAndBack = { nav.popBackStack() }
        )
    }
}

/*
 * Shows the barcode scanner for one draft, hands the scanned code back to the add-line entry for
 * the same session and draft, then pops back to that entry.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.IntakeBarcodeScanScreen

internal class IntakeBarcodeScanRoute(
    private val nav: NavHostController
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val sessionId = entry.arguments?.getString("sessionId") ?: return
        val draftId = entry.arguments?.getString("draftId") ?: return
        // getBackStackEntry throws if no matching add-line entry is on the back stack, so this
        // screen depends on being opened from one.
        IntakeBarcodeScanScreen(
            onCodeScanned = { code ->
                // Hand the code back to the add-line screen before returning to it.
                nav.getBackStackEntry("intake_add_line/$sessionId/$draftId")
                    .savedStateHandle
                    .set("scannedBarcode", code)
                nav.popBackStack()
            },
            onBack = { nav.popBackStack() }
        )
    }
}

/*
 * Hosts the lookup result screen. Its back handler ties navigation to scanner state, so leaving
 * always resets the current lookup.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.ResultScreen
import com.obsano.scanner.ui.ScannerViewModel

/** Result screen; going back clears the lookup. */
class ResultRoute(
    private val appViewModel: AppViewModel,
    private val scannerViewModel: ScannerViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Both captured objects are remember keys, so the lambda is rebuilt if either one changes.
        val onBack: () -> Unit = remember(scannerViewModel, nav) {
            {
                // The lookup is cleared before popping, so it is already reset when the previous
                // destination shows.
                scannerViewModel.clearLookup()
                nav.popBackStack()
            }
        }
        ResultScreen(appViewModel, scannerViewModel, onBack)
    }
}

/*
 * Wires the scanner destination, letting ScanScreen open the result screen, start catalog
 * registration or go back, all through the shared NavHostController.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.ScanScreen
import com.obsano.scanner.ui.ScannerViewModel

/** Scanner → result / catalog register. */
class ScanScreenRoute(
    private val appViewModel: AppViewModel,
    private val scannerViewModel: ScannerViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val onResult = remember(nav) {
            {
                nav.navigate("result") {
                    // launchSingleTop stops a second result entry from stacking when result is
                    // already on top, for example after two quick scans.
                    launchSingleTop = true
                }
            }
        }
        val onRegister = remember(nav) {
            { nav.navigate("register") }
        }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        ScanScreen(appViewModel, scannerViewModel, onResult, onRegister, onBack)
    }
}

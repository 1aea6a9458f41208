/*
 * Wires the summary screen to navigation for one session. Allocate stock pushes the allocation
 * route on top, so Back from allocation returns here. Done leaves a single fresh home, and
 * completing the intake pops the summary.
 */
package com.obsano.scanner

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.IntakeSummaryScreen

@Composable
internal fun IntakeSummaryRoute(entry: NavBackStackEntry, appViewModel: AppViewModel, nav: NavHostController) {
    val sessionId = entry.arguments?.getString("sessionId") ?: return
    IntakeSummaryScreen(
        sessionId = sessionId,
        app = appViewModel,
        onBack = { nav.navigate("intake_allocate/$sessionId") },
        onDone = {
            nav.navigate("home") {
                // Clears the intake screens and the old home entry, so only one fresh home
                // remains.
                popUpTo("home") { inclusive = true }
                launchSingleTop = true
            }
        },
        onFinalised = { nav.popBackStack() }
    )
}

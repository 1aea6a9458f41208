/*
 * Opens the allocation screen for the sessionId in the entry's arguments, sharing the app's
 * AppViewModel. When it is reached from the summary's Allocate stock button, popping returns to
 * the summary.
 */
package com.obsano.scanner

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.IntakeAllocateScreen

@Composable
internal fun IntakeAllocateRoute(entry: NavBackStackEntry, appViewModel: AppViewModel, nav: NavHostController) {
    val sessionId = entry.arguments?.getString("sessionId") ?: return
    // Renders nothing without sessionId. Back and done both just return to the previous screen.
    IntakeAllocateScreen(
        sessionId = sessionId,
        app = appViewModel,
        onBack = { nav.popBackStack() },
        onDone = { nav.popBackStack() }
    )
}

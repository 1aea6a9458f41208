/*
 * Connects the home screen's three actions to navigation: scanning opens the scan destination,
 * intake opens the intake start, and logout goes through logoutToLogin.
 */
package com.obsano.scanner

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.HomeScreen
import com.obsano.scanner.ui.ScannerViewModel

@Composable
internal fun HomeRoute(appViewModel: AppViewModel, nav: NavHostController, scannerViewModel: ScannerViewModel) {
    HomeScreen(
        appViewModel = appViewModel,
        onScan = { nav.navigate("scan") },
        onIntake = {
            nav.navigate("intake_start")
        },
        onLogout = { logoutToLogin(appViewModel, scannerViewModel, nav) }
    )
}

private fun logoutToLogin(appViewModel: AppViewModel, scannerViewModel: ScannerViewModel, nav: NavHostController) {
    // Clearing the lookup and going to login happen only once logout calls back.
    appViewModel.logout {
        // The shared lookup is cleared before navigating, so the next sign-in starts without the
        // earlier result.
        scannerViewModel.clearLookup()
        nav.navigate("login") {
            // Removing home from the back stack keeps Back on the login screen from reaching it.
            popUpTo("home") { inclusive = true }
        }
    }
}

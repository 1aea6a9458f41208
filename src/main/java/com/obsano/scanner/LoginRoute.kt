/*
 * Shows the login screen and moves to home once login succeeds.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.LoginScreen

internal class LoginRoute(
    private val nav: NavHostController,
    private val appViewModel: AppViewModel
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        LoginScreen(
            onLoginSuccess = {
                nav.navigate("home") {
                    // Removing login itself from the back stack keeps back from home from
                    // returning to it, and launchSingleTop avoids stacking a second home on top of
                    // an existing one.
                    popUpTo("login") { inclusive = true }
                    launchSingleTop = true
                }
            },
            viewModel = appViewModel
        )
    }
}

package com.obsano.scanner

import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope

internal class HomeRedirectEffect(
    private val nav: NavHostController,
    private val accessToken: State<String?>
) {
    // Once a token is present, replace the login screen with home.
    suspend operator fun invoke(scope: CoroutineScope) {
        if (accessToken.value != null) {
            nav.navigate("home") {
                // Removing login from the back stack stops Back from returning to it; single-top
                // keeps home from being stacked twice.
                popUpTo("login") { inclusive = true }
                launchSingleTop = true
            }
        }
    }
}

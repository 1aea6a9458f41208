/*
 * Wires the intake start destination into navigation. The invoke extension builds three navigation
 * callbacks and passes them, with the shared AppViewModel, to IntakeStartScreen, which picks one
 * by supplying an id.
 */
package com.obsano.scanner

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.IntakeStartScreen

/** Intake start → intake session / allocation. */
class IntakeRoute(
    private val appViewModel: AppViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Keying remember on nav keeps the same lambda across recompositions; a new one is built
        // only if the controller changes.
        val onSession = remember(nav) {
            { id: String ->
                nav.navigate("intake_session/$id") {
                    // Removing intake_start from the back stack means pressing back in the session
                    // skips the start screen.
                    popUpTo("intake_start") { inclusive = true }
                }
            }
        }
        val onAllocate = remember(nav) {
            { id: String ->
                nav.navigate("intake_allocate/$id")
            }
        }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        IntakeStartScreen(appViewModel, onSession, onAllocate, onBack)
    }
}

/*
 * Shows product registration for the barcode that ScannerViewModel holds as pending. The
 * composable collects pendingRegisterCode as lifecycle-aware state. It either leaves the
 * destination or renders RegisterProductScreen with back and result callbacks.
 */
package com.obsano.scanner

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.RegisterProductScreen
import com.obsano.scanner.ui.ScannerViewModel

class RegisterRoute(
    private val scannerViewModel: ScannerViewModel,
    private val nav: NavHostController,
    private val appViewModel: AppViewModel,
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        val pendingCode by scannerViewModel.pendingRegisterCode.collectAsStateWithLifecycle()
        // The local copy lets the null check smart-cast the value, which the delegated property
        // cannot do.
        val code = pendingCode
        // Without a pending code there is nothing to register, so leave the screen.
        if (code == null) {
            // LaunchedEffect(Unit) pops once when this branch enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) { nav.popBackStack() }
            // While the pop is pending, an empty Spacer is emitted.
            Spacer(Modifier)
            return@invoke
        }
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        val onResult = remember(nav) {
            {
                nav.navigate("result") {
                    // Result replaces register on the stack, so back from result goes below
                    // register instead of reopening the form.
                    popUpTo("register") { inclusive = true }
                }
            }
        }
        RegisterProductScreen(code, appViewModel, scannerViewModel, onBack, onResult)
    }
}

/*
 * Builds the app's single navigation graph and the objects its destinations share. Route objects
 * are built once and invoked inside their destinations; the other destinations call route
 * functions or screens directly. Route strings built elsewhere, such as the add-line and photo
 * paths, must keep matching the patterns registered here.
 */
package com.obsano.scanner

import android.app.Application
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

import com.obsano.scanner.ui.AppViewModel
import com.obsano.scanner.ui.IntakeSessionScreen
import com.obsano.scanner.ui.ScannerViewModel

/** The app's navigation host: every destination the screens navigate to. */
@Composable
fun ScannerScreen() {
    val application = LocalContext.current.applicationContext as Application
    // The default factory keeps the process's first Application in a static, so an app started
    // anew in the same process (each test) would read the first one's files; built here instead.
    val appViewModel = viewModel { AppViewModel(application) }
    // Both view models are requested outside the NavHost, so they belong to this screen's owner
    // rather than to one back stack entry, and every destination shares the same instances.
    val scannerViewModel: ScannerViewModel = viewModel()
    val nav = rememberNavController()
    // remember keeps each route object for the life of this composition, so recomposing does not
    // rebuild it.
    val loginRoute = remember { LoginRoute(nav, appViewModel) }
    val scanRoute = remember { ScanScreenRoute(appViewModel, scannerViewModel, nav) }
    val resultRoute = remember { ResultRoute(appViewModel, scannerViewModel, nav) }
    val registerRoute = remember { RegisterRoute(scannerViewModel, nav, appViewModel) }
    val intakeRoute = remember { IntakeRoute(appViewModel, nav) }
    val addLineRoute = remember { IntakeAddLineRoute(appViewModel, nav) }
    val intakeScanRoute = remember { IntakeBarcodeScanRoute(nav) }

    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            // The activity draws edge to edge; the screens pad for the navigation bar themselves.
            NavHost(nav, startDestination = "login", modifier = Modifier.statusBarsPadding()) {
                composable("login") { entry ->
                    val tokenState = appViewModel.accessToken.collectAsStateWithLifecycle()
                    // A stored token arrives after the first frame, so the effect reruns when it
                    // changes.
                    LaunchedEffect(tokenState.value) { HomeRedirectEffect(nav, tokenState)(this) }
                    loginRoute(this, entry)
                }
                composable("home") { HomeRoute(appViewModel, nav, scannerViewModel) }
                composable("scan") { entry -> with(scanRoute) { invoke(entry) } }
                composable("result") { entry -> with(resultRoute) { invoke(entry) } }
                composable("register") { entry -> with(registerRoute) { invoke(entry) } }
                composable("intake_start") { entry -> with(intakeRoute) { invoke(entry) } }
                // Arguments in braces arrive as strings. A missing id leaves the destination
                // blank.
                composable("intake_session/{id}") { entry ->
                    val id = entry.arguments?.getString("id") ?: return@composable
                    IntakeSessionScreen(
                        sessionId = id,
                        app = appViewModel,
                        onAddLine = { draftId -> nav.navigate("intake_add_line/$id/$draftId") },
                        onSummary = { nav.navigate("intake_summary/$id") },
                        onCancelled = {
                            nav.navigate("home") {
                                // Cancelling ends like the summary's Done: home and everything
                                // above it are dropped, and a new home is placed on top.
                                popUpTo("home") { inclusive = true }
                                launchSingleTop = true
                            }
                        },
                        onBack = { nav.popBackStack() },
                    )
                }
                // This pattern must match the string built by onAddLine above and the one
                // IntakePhotoRoute looks up on the back stack; changing one means changing all
                // three.
                composable("intake_add_line/{sessionId}/{draftId}") { entry -> addLineRoute(this, entry) }
                composable("intake_scan/{sessionId}/{draftId}") { entry -> intakeScanRoute(this, entry) }
                composable("intake_photo/{sessionId}/{draftId}/{slot}") { entry ->
                    IntakePhotoRoute(entry, nav)
                }
                composable("intake_allocate/{sessionId}") { entry ->
                    IntakeAllocateRoute(entry, appViewModel, nav)
                }
                composable("intake_summary/{sessionId}") { entry ->
                    IntakeSummaryRoute(entry, appViewModel, nav)
                }
            }
        }
    }
}

/*
 * Draws the staff home screen: a title, a fixed version label, a banner driven by the view model's
 * app-version status, and buttons that pass navigation back to the caller through the onIntake,
 * onScan and onLogout callbacks. On entering composition it asks the view model to check the app
 * version. The status flow is collected with lifecycle awareness, so each new status redraws the
 * banner. In the update case the download button opens the status's page URL, and in the failure
 * case a retry button runs the same check again.
 */
package com.obsano.scanner.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obsano.scanner.update.AppVersionStatus

@Composable
fun HomeScreen(
    appViewModel: AppViewModel,
    onScan: () -> Unit,
    onIntake: () -> Unit,
    onLogout: () -> Unit,
) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below STARTED, and each emitted status triggers
    // recomposition through this delegate.
    val versionStatus by appViewModel.versionStatus.collectAsStateWithLifecycle()

    // Keyed on Unit, so the check runs once when the screen enters composition and not on every
    // recomposition; leaving and re-entering composition runs it again.
    LaunchedEffect(Unit) {
        appViewModel.checkAppVersion()
    }

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(text = "Parcel Nook", style = MaterialTheme.typography.headlineMedium)
        // This label is a literal, not read from the installed package, so it can differ from the
        // installed name and code shown in the update banner below.
        Text(
            text = "App v1.0.15 (17)",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Copying the delegated property into a local val lets each branch smart-cast to its
        // subtype and read that subtype's fields.
        when (val status = versionStatus) {
            is AppVersionStatus.UpdateAvailable -> {
                Card(
                    Modifier.fillMaxWidth(),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.errorContainer,
                    ),
                ) {
                    Column(
                        Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            text = "Update required",
                            style = MaterialTheme.typography.titleMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        // With installed 1.0.15 (17) and server 1.0.16 (18), this reads "You have
                        // v1.0.15 (17). The server has v1.0.16 (18)." followed by the download
                        // advice.
                        Text(
                            text =
                                "You have v${status.installedName} (${status.installedCode}). " +
                                    "The server has v${status.latest.versionName} (${status.latest.versionCode}). " +
                                    "Download and install the latest app to avoid missing features or fixes.",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onErrorContainer,
                        )
                        Button(
                            onClick = {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse(status.downloadPageUrl)),
                                )
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Download latest APK")
                        }
                    }
                }
            }
            is AppVersionStatus.UpToDate -> {
                Text(
                    text = "Up to date with server release",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
            is AppVersionStatus.CheckFailed -> {
                Text(
                    text = "Could not verify app version: ${status.message}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.error,
                )
                // Calls the same check as the launch effect, so the banner shows whatever status
                // that check publishes next.
                OutlinedButton(
                    onClick = { appViewModel.checkAppVersion() },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("Retry version check")
                }
            }
            // Matched by equality rather than an is-check, so Checking is a single object with no
            // fields to read.
            AppVersionStatus.Checking -> {
                Text(
                    text = "Checking for updates…",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Text(
            text = "Staff scanner — use intake for supplier deliveries, or scan for lookup and quick stock actions.",
            style = MaterialTheme.typography.bodyMedium,
        )
        // These buttons only invoke callbacks; none is disabled by the version status, so staff
        // can still intake or scan while an update is pending.
        Button(
            onClick = onIntake,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Intake delivery (AI label)")
        }
        Button(
            onClick = onScan,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Scan product barcode")
        }
        OutlinedButton(
            onClick = onLogout,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Log out")
        }
    }
}

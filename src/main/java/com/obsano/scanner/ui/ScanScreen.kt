/*
 * Shows a full-screen camera preview with an overlay for status, manual code entry and logout.
 * Scanned and typed codes both go through lookupCode, which normalizes the code, calls the API on
 * the IO dispatcher and hands the result to ScannerViewModel before navigating. A None result is
 * stored as a pending registration code and opens the register screen; any other result is stored
 * as the lookup and opens the result screen. The busy flag is shared state: it blocks a second
 * lookup while one runs and disables the preview, the text field and the lookup button.
 */
package com.obsano.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.obsano.scanner.data.LookupRequest
import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.scanner.BarcodeNormalize

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ScanScreen(
    appViewModel: AppViewModel,
    scannerViewModel: ScannerViewModel,
    onNavigateToResult: () -> Unit,
    onNavigateToRegister: () -> Unit,
    onLogout: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Status line at the top of the overlay; after a failed lookup it shows the exception message,
    // or "Lookup failed" when the message is null.
    var status by remember { mutableStateOf("Point camera at a barcode") }
    var manualCode by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    fun lookupCode(raw: String) {
        val code = BarcodeNormalize.normalizeScannedCode(raw)
        // Checked after normalizing, so raw input that normalizes to empty is dropped; the busy
        // check drops a scan or tap that arrives while a lookup is still running.
        if (code.isEmpty() || busy) return
        busy = true
        status = "Looking up…"
        scope.launch {
            try {
                // Only the API call runs on Dispatchers.IO; the branching and navigation below run
                // back on the composition scope after withContext returns.
                val result = withContext(Dispatchers.IO) {
                    appViewModel.api().lookup(LookupRequest(code))
                }
                when (result) {
                    is LookupResult.None -> {
                        scannerViewModel.setPendingRegisterCode(code)
                        onNavigateToRegister()
                    }
                    else -> {
                        scannerViewModel.setLookup(result)
                        onNavigateToResult()
                    }
                }
            } catch (e: Exception) {
                status = e.message ?: "Lookup failed"
            } finally {
                // Runs on success and on failure, so the controls re-enable either way; without
                // it, one failed lookup would leave the screen locked.
                busy = false
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        BarcodeCameraPreview(
            modifier = Modifier.fillMaxSize(),
            enabled = !busy,
            onBarcode = { lookupCode(it) },
        )

        // Anchored to the bottom over the full-size preview; vertical scrolling keeps every
        // control reachable when the content is taller than the space left.
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(status, style = MaterialTheme.typography.bodyMedium)
            if (busy) {
                CircularProgressIndicator(modifier = Modifier.padding(top = 8.dp))
            }

            OutlinedTextField(
                value = manualCode,
                onValueChange = { manualCode = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
                enabled = !busy,
                label = { Text("Barcode") },
                supportingText = { Text("Enter a code manually") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
            )
            Button(
                onClick = { lookupCode(manualCode) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                enabled = !busy && manualCode.trim().isNotEmpty(),
            ) {
                Text("Look up barcode")
            }
            Button(
                onClick = onLogout,
                modifier = Modifier.padding(top = 8.dp),
            ) {
                Text("Log out")
            }
        }
    }
}

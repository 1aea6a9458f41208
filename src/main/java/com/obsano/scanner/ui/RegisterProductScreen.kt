/*
 * Shows a form for adding a product when a scanned barcode had no match. It sends the form to the
 * API, loads the new product again by id and hands it to the scanner view model before leaving the
 * screen. The form fields are remembered strings that are only parsed when Save is pressed. A busy
 * flag turns off both buttons and the Back handler while the save coroutine runs. Any error
 * appears in a single message line. On success the steps run in a fixed order: create, reload by
 * id, setLookup, clear the pending code, then navigate.
 */
package com.obsano.scanner.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obsano.scanner.data.CreateProductRequest
import com.obsano.scanner.data.LookupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * Shown after a barcode does not match any product; lets the user create it.
 */
@Composable
fun RegisterProductScreen(
    scannedBarcode: String,
    appViewModel: AppViewModel,
    scannerViewModel: ScannerViewModel,
    onCancel: () -> Unit,
    onNavigateToProductResult: () -> Unit,
) {
    // These fields are keyed on scannedBarcode, so a new code resets them to their defaults. The
    // message and busy state below are not keyed and carry over when the code changes.
    var title by remember(scannedBarcode) { mutableStateOf("") }
    var costPriceStr by remember(scannedBarcode) { mutableStateOf("0") }
    var sellingPriceStr by remember(scannedBarcode) { mutableStateOf("0") }
    var bulkPriceStr by remember(scannedBarcode) { mutableStateOf("0") }
    var initialQtyStr by remember(scannedBarcode) { mutableStateOf("1") }
    var sku by remember(scannedBarcode) { mutableStateOf("") }
    // Null means no error is shown. Editing the title, a price or the quantity clears it, but
    // editing the SKU does not.
    var message by remember { mutableStateOf<String?>(null) }
    // Set to true just before the coroutine starts and reset in its finally block, so it goes back
    // to false after success, an HTTP error or any other exception.
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Back does the same as the Cancel button: it clears the pending code before leaving, and
    // does nothing while a save is in flight, when Cancel is disabled.
    BackHandler(onBack = {
        if (busy) return@BackHandler
        scannerViewModel.setPendingRegisterCode(null)
        onCancel()
    })

    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("New product", style = MaterialTheme.typography.headlineSmall)
        Text(
            "No match for this code. Enter details to add the product.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // The change handler ignores all input, so this field always shows the scanned code.
        OutlinedTextField(
            value = scannedBarcode,
            onValueChange = {},
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            label = { Text("Code scanned") },
        )

        OutlinedTextField(
            value = title,
            onValueChange = {
                title = it
                message = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Title") },
            singleLine = true,
        )
        OutlinedTextField(
            value = sku,
            onValueChange = { sku = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("SKU (optional)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = costPriceStr,
            onValueChange = {
                costPriceStr = it
                message = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Cost price") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            value = sellingPriceStr,
            onValueChange = {
                sellingPriceStr = it
                message = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Selling price") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        OutlinedTextField(
            value = bulkPriceStr,
            onValueChange = {
                bulkPriceStr = it
                message = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Bulk price (min 2 devices / otherwise unit)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        // Non-digits are dropped as the user types, so "1a2" becomes "12" and "-" or "." never
        // appear. An empty field, or a number too large for Int, fails toIntOrNull on save and is
        // sent as 0.
        OutlinedTextField(
            value = initialQtyStr,
            onValueChange = {
                initialQtyStr = it.filter { c -> c.isDigit() }
                message = null
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Initial quantity (devices)") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            supportingText = { Text("Creates that many devices (test / admin)") },
        )

        // Only drawn when an error or status text is set.
        message?.let { msg ->
            Text(msg, color = MaterialTheme.colorScheme.error)
        }

        // Price strings that don't parse as a Double, such as "" or "1,5", are sent as 0.0. The
        // blank-title check inside onClick repeats the enabled condition below.
        Button(
            onClick = {
                val t = title.trim()
                if (t.isEmpty()) {
                    message = "Title is required"
                    return@Button
                }
                val cost = costPriceStr.toDoubleOrNull() ?: 0.0
                val selling = sellingPriceStr.toDoubleOrNull() ?: 0.0
                val bulk = bulkPriceStr.toDoubleOrNull() ?: 0.0
                val qty = initialQtyStr.toIntOrNull() ?: 0
                busy = true
                message = null
                scope.launch {
                    // The try covers building the request and both network calls, so any failure
                    // ends up in message.
                    try {
                        // A blank barcode is sent as null. The SKU is trimmed first, so one made
                        // only of spaces is also sent as null.
                        val body = CreateProductRequest(
                            title = t,
                            costPrice = cost,
                            sellingPrice = selling,
                            bulkPrice = bulk,
                            barcode = scannedBarcode.takeIf { it.isNotBlank() },
                            sku = sku.trim().takeIf { it.isNotBlank() },
                            initialQuantity = qty,
                        )
                        // Both API calls run on the IO dispatcher. This call must finish first
                        // because its returned id feeds the refresh call.
                        val created = withContext(Dispatchers.IO) {
                            appViewModel.api().createProduct(body)
                        }
                        // The product is loaded again by id, and only a LookupResult.Product
                        // result counts as success.
                        val fresh = withContext(Dispatchers.IO) {
                            appViewModel.api().refreshProduct(created.id)
                        }
                        if (fresh is LookupResult.Product) {
                            // The lookup is stored before the pending code is cleared and before
                            // navigating, so the result screen finds the product already set.
                            scannerViewModel.setLookup(fresh)
                            scannerViewModel.setPendingRegisterCode(null)
                            onNavigateToProductResult()
                        } else {
                            // The create call has already succeeded here. The screen stays open
                            // with the entered values still in place.
                            message = "Created but could not load product"
                        }
                    } catch (e: HttpException) {
                        // This catch must come before the generic Exception catch, because
                        // HttpException is an Exception and the first matching catch wins. For
                        // example, a 409 shows the duplicate barcode/SKU text, and a 500 shows
                        // "HTTP 500".
                        message = when (e.code()) {
                            400 -> "Invalid data"
                            409 -> "This barcode or SKU is already in use"
                            else -> "HTTP ${e.code()}"
                        }
                    } catch (e: Exception) {
                        // Used for exceptions that carry no message.
                        message = e.message ?: "Save failed"
                    } finally {
                        // Runs on every path, so the buttons and Back become usable again even
                        // after a failure.
                        busy = false
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && title.trim().isNotEmpty(),
        ) {
            // A small spinner takes the place of the label while the save is running.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Save product")
            }
        }

        // Cancel clears the pending register code before calling onCancel, which matches the Back
        // handler. It is disabled while busy.
        Button(
            onClick = {
                scannerViewModel.setPendingRegisterCode(null)
                onCancel()
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
        ) {
            Text("Cancel")
        }
    }
}

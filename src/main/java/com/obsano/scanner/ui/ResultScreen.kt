/*
 * Shows the result of the latest scan lookup and lets the user act on it. ResultScreen reads the
 * lookup from ScannerViewModel, goes back to the scanner when there is none, and otherwise
 * branches on the LookupResult subtype. Products get their details plus receive and adjust forms,
 * boxes load and list their contents, suppliers get a usage hint, and anything else shows "No
 * match". A single busy flag and message string live in ResultScreen and are handed down with
 * setters, so the child views share them and disable their buttons while a coroutine from the
 * screen's remembered scope is working.
 */
package com.obsano.scanner.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import com.obsano.scanner.data.BoxRowDto
import com.obsano.scanner.data.LookupResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ResultScreen(
    appViewModel: AppViewModel,
    scannerViewModel: ScannerViewModel,
    onBackToScan: () -> Unit,
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, and each
    // new lookup value recomposes the screen.
    val lookup by scannerViewModel.lookup.collectAsStateWithLifecycle()
    // Copied into a plain local because a delegated property cannot be smart-cast; the null check
    // and the when branches below rely on this copy.
    val current = lookup
    // Nothing was looked up, so go back to the scanner.
    if (current == null) {
        // Navigation runs inside LaunchedEffect so it fires once as a side effect instead of
        // during every recomposition; the early return skips building the rest of the screen.
        LaunchedEffect(Unit) { onBackToScan() }
        return
    }
    // Coroutines launched from this scope are cancelled when ResultScreen leaves composition.
    val scope = rememberCoroutineScope()
    // Both values survive recomposition but start over when ResultScreen re-enters composition.
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }

    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Button(onClick = onBackToScan) { BackToScanLabel() }
        // Each branch receives current already smart-cast to its LookupResult subtype.
        when (current) {
            is LookupResult.Product -> {
                ProductResult(
                    lookup = current,
                    appViewModel = appViewModel,
                    busy = busy,
                    onBusy = { busy = it },
                    message = message,
                    onMessage = { message = it },
                    scope = scope,
                )
            }
            is LookupResult.Supplier -> {
                Text("Supplier", style = MaterialTheme.typography.titleMedium)
                Text(current.name)
                Text("Barcode: ${current.barcode}", style = MaterialTheme.typography.bodySmall)
                // The supplier branch offers no actions; it only tells the user to use this
                // barcode from a product's Receive form.
                Text(
                    "Scan a product, then use Receive on the product screen with this supplier’s sheet barcode.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            is LookupResult.Box -> {
                BoxResult(
                    box = current,
                    appViewModel = appViewModel,
                    busy = busy,
                    onBusy = { busy = it },
                    message = message,
                    onMessage = { message = it },
                    scope = scope,
                )
            }
            is LookupResult.None -> {
                Text("No match")
            }
        }
    }
}

@Composable
private fun ProductResult(
    lookup: LookupResult.Product,
    appViewModel: AppViewModel,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    message: String?,
    onMessage: (String?) -> Unit,
    scope: CoroutineScope,
) {
    // The title and quantity shown are held in local state, so a receive or adjust result can
    // update them without a new lookup.
    val title = remember { mutableStateOf(lookup.title) }
    val qty = remember { mutableStateOf(lookup.qty) }
    val supplierBarcode = remember { mutableStateOf("") }
    // The quantity is kept as raw text with a default of "1". Turning it into a number is left to
    // receiveProductFlow.
    val receiveQty = remember { mutableStateOf("1") }
    // Only this field uses a delegate; the others are passed to the flow functions as MutableState
    // holders so those functions can read or write them.
    var adjustDelta by remember { mutableStateOf("") }
    val adjustReason = remember { mutableStateOf("") }

    Text(title.value, style = MaterialTheme.typography.titleLarge)
    // A null barcode is shown as a dash.
    Text("On hand: ${qty.value} · Barcode: ${lookup.barcode ?: "—"}", style = MaterialTheme.typography.bodyMedium)
    if (lookup.imageUrl != null) {
        AsyncImage(
            model = lookup.imageUrl,
            contentDescription = title.value,
            modifier = Modifier.fillMaxWidth().height(200.dp),
            contentScale = ContentScale.Crop,
        )
    }
    lookup.supplier?.let { Text("Supplier: ${it.name}") }
    // Each price line appears only when its value is non-null, with the text "R " placed before
    // the value.
    lookup.sellingPrice?.let { Text("Retail: R $it") }
    lookup.costPrice?.let { Text("Cost: R $it") }
    lookup.bulkPrice?.let { Text("Bulk: R $it") }
    if (lookup.stockByLocation.isNotEmpty()) {
        Text("Stock by location", style = MaterialTheme.typography.titleSmall)
        lookup.stockByLocation.forEach { loc ->
            Text("${loc.locationName}: ${loc.quantity}")
        }
    }
    if (lookup.storagePlaces.isNotEmpty()) {
        Text("Storage boxes", style = MaterialTheme.typography.titleSmall)
        // Missing parts are dropped from the location text. For example, locationName "Main", zone
        // "A", aisle null and shelf "3" give "Main · zone A · shelf 3". If every part is null, the
        // parentheses are empty.
        lookup.storagePlaces.forEach { place ->
            val where =
                listOfNotNull(
                    place.locationName,
                    place.zone?.let { "zone $it" },
                    place.aisle?.let { "aisle $it" },
                    place.shelf?.let { "shelf $it" },
                ).joinToString(" · ")
            Text("${place.label} ($where) × ${place.quantity}")
        }
    }

    Text("Receive stock", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = supplierBarcode.value,
        onValueChange = { supplierBarcode.value = it },
        label = { ReceiveBarcodeLabel() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = receiveQty.value,
        onValueChange = { receiveQty.value = it },
        label = { ReceiveQtyLabel() },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
    // Disabled while busy so taps cannot overlap, and until a supplier barcode is entered.
    Button(
        enabled = !busy && supplierBarcode.value.isNotBlank(),
        onClick = {
            onBusy(true)
            onMessage(null)
            scope.launch {
                // Busy is set and the old message is cleared before the launch, so the button is
                // disabled at once rather than after the coroutine starts.
                receiveProductFlow(
                    onMessage = onMessage,
                    onBusy = onBusy,
                    receiveQty = receiveQty,
                    appViewModel = appViewModel,
                    lookup = lookup,
                    supplierBarcode = supplierBarcode,
                    title = title,
                    qty = qty,
                )
            }
        },
    ) { ReceiveButtonLabel() }

    Text("Quick adjust (+ / −)", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(
        value = adjustDelta,
        onValueChange = { adjustDelta = it },
        label = { AdjustQtyLabel() },
        singleLine = true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
        ),
        modifier = Modifier.fillMaxWidth(),
    )
    OutlinedTextField(
        value = adjustReason.value,
        onValueChange = { adjustReason.value = it },
        label = { AdjustReasonLabel() },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    // toIntOrNull accepts a leading sign, so "+5" gives 5 and "-3" gives -3. Text that is not an
    // integer, or a value of 0, makes the tap return silently without setting busy or a message.
    Button(
        enabled = !busy && adjustDelta.isNotBlank(),
        onClick = {
            val delta = adjustDelta.toIntOrNull()
            if (delta == null || delta == 0) return@Button
            onBusy(true)
            onMessage(null)
            scope.launch {
                // The setters write the local title and qty states, so the header and the on-hand
                // line show the adjusted values.
                runProductAdjust(
                    appViewModel = appViewModel,
                    lookup = lookup,
                    delta = delta,
                    adjustReason = adjustReason,
                    setProductTitle = { title.value = it },
                    setProductQty = { qty.value = it },
                    setMessage = onMessage,
                    setBusy = onBusy,
                )
            }
        },
    ) { AdjustButtonLabel() }

    // Here the message uses the primary color; BoxResult shows its message in the error color.
    if (message != null) Text(message, color = MaterialTheme.colorScheme.primary)
}

@Composable
private fun BoxResult(
    box: LookupResult.Box,
    appViewModel: AppViewModel,
    busy: Boolean,
    onBusy: (Boolean) -> Unit,
    message: String?,
    onMessage: (String?) -> Unit,
    scope: CoroutineScope,
) {
    // The list stays empty until the load below finishes.
    var lines by remember { mutableStateOf<List<String>>(emptyList()) }
    Text("Storage box: ${box.label}", style = MaterialTheme.typography.titleLarge)
    Text("Barcode: ${box.barcode}", style = MaterialTheme.typography.bodySmall)
    // Keyed on box.id, so the load runs again for a different box and is cancelled if this view
    // leaves composition.
    LaunchedEffect(box.id) {
        onBusy(true)
        try {
            val rows: List<BoxRowDto> =
                withContext(Dispatchers.IO) { boxRows(appViewModel, box) }
            lines =
                rows.map { row ->
                    "${row.product.title} × ${row.quantity}"
                }
            // A box with no rows gets a single placeholder line, which tells an empty box apart
            // from one still loading.
            if (lines.isEmpty()) lines = listOf("Box empty")
        } catch (e: Exception) {
            // The exception's message is shown; a null message leaves the message state null, so
            // nothing is displayed.
            onMessage(e.message)
        } finally {
            // Busy is cleared whether the load succeeds or fails, which lets buttons elsewhere on
            // the screen work again.
            onBusy(false)
        }
    }
    lines.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    if (message != null) Text(message, color = MaterialTheme.colorScheme.error)
}

/**
 * The fixed label texts below are small composables so they can be passed directly as button
 * content and text field labels.
 */
@Composable
private fun BackToScanLabel() = Text("Back to scan")

@Composable
private fun ReceiveBarcodeLabel() = Text("Supplier barcode")

@Composable
private fun ReceiveQtyLabel() = Text("Quantity")

@Composable
private fun ReceiveButtonLabel() = Text("Receive")

@Composable
private fun AdjustQtyLabel() = Text("Delta (+/-)")

@Composable
private fun AdjustReasonLabel() = Text("Reason")

@Composable
private fun AdjustButtonLabel() = Text("Adjust")

/*
 * Compose screens for receiving stock in stages: starting a session, editing its lines and invoice
 * details, adding one line, scanning a barcode for it, allocating lines to locations, and
 * reviewing the summary. Each screen keeps its own busy and error states; BusyAndError shows them,
 * and busy disables the buttons while a call runs. Server calls go through the request extension,
 * which runs the call on the IO dispatcher and hands the result back to update screen state.
 * Adding a line instead goes through intakeAddLineSubmit, which uploads local photos before
 * sending the line. Navigation is left to callbacks that the routes supply.
 */
package com.obsano.scanner.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.obsano.scanner.data.AddIntakeLineRequest
import com.obsano.scanner.data.CreateProductRequest
import com.obsano.scanner.data.IntakeSummaryResponse
import com.obsano.scanner.data.LocationDto
import com.obsano.scanner.data.LookupRequest
import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.data.MobileSettingsResponse
import com.obsano.scanner.data.PendingAllocationSessionDto
import com.obsano.scanner.data.ReceivingLineDto
import com.obsano.scanner.data.ReceivingSessionDto
import com.obsano.scanner.data.UpdateIntakeMetaRequest
import com.obsano.scanner.network.UploadClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns null when there is no path or the file no longer exists, so a missing photo leaves that
 * URL null instead of failing the line.
 */
private suspend fun uploadLocal(token: String, productId: MutableState<String?>, path: String?): String? =
    if (path == null) {
        null
    } else {
        val f = File(path)
        if (!f.exists()) {
            null
        } else {
            // The upload runs on the IO dispatcher with the current productId, which is still null
            // when the product will be created. Whatever it returns becomes one of the line's
            // image URL fields.
            withContext(Dispatchers.IO) {
                UploadClient.uploadProductImage(
                    "https://stock.inventory.example",
                    token,
                    f,
                    "image/jpeg",
                    productId.value,
                )
            }
        }
    }

/**
 * The code arrives already trimmed, while the barcode field keeps the text as it was entered.
 */
private suspend fun lookupResult(appViewModel: AppViewModel, trimmed: String): LookupResult =
    appViewModel.api().lookup(LookupRequest(trimmed))

private suspend fun fetchSettings(appViewModel: AppViewModel): MobileSettingsResponse = appViewModel.api().settings()

/**
 * Used for the first load and again after each delete, so the list always reflects the server's
 * copy.
 */
private suspend fun fetchSession(appViewModel: AppViewModel, sessionId: String): ReceivingSessionDto =
    appViewModel.api().getIntakeSession(sessionId)

/**
 * Sends one line after the form's numbers have parsed. The form's states come in as MutableState,
 * so their values are read when this runs, after the photo uploads. The outcome is written back
 * into error and busy; the caller has already set busy.
 */
private suspend fun intakeAddLineSubmit(
    appViewModel: AppViewModel,
    cost: Double,
    sell: Double,
    bulk: Double,
    onDone: () -> Unit,
    pendingPhotoPath1: MutableState<String?>,
    productId: MutableState<String?>,
    pendingPhotoPath2: MutableState<String?>,
    title: MutableState<String>,
    barcode: MutableState<String>,
    sessionId: String,
    quantity: Int,
    selectedClientId: MutableState<String>,
    variantNotes: MutableState<String>,
    alternateCode: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // A missing token throws here and is caught below, so it shows as an error message.
        val token =
            appViewModel.accessToken.value ?: throw IllegalStateException("Not logged in")
        // Both photos upload before the line is sent so their URLs can go into the new-product
        // request and the line. For a new product the upload runs with a null productId.
        val url1 = uploadLocal(token, productId, pendingPhotoPath1.value)
        val url2 = uploadLocal(token, productId, pendingPhotoPath2.value)
        // Only a line without an existing product needs a create request.
        val create =
            if (productId.value == null) {
                // A blank title falls back to the barcode, and a blank barcode is sent as null.
                // For example, title "" with barcode "ABC1" creates a product titled "ABC1". The
                // starting quantity is 0, because the quantity travels on the line.
                CreateProductRequest(
                    title = title.value.ifBlank { barcode.value },
                    costPrice = cost,
                    sellingPrice = sell,
                    bulkPrice = bulk,
                    barcode = barcode.value.ifBlank { null },
                    imageUrl = url1,
                    imageUrlSecondary = url2,
                    initialQuantity = 0,
                )
            } else {
                null
            }
        // The same three prices go both into any new product and onto the line. Blank client,
        // notes and alternate code are sent as null.
        withContext(Dispatchers.IO) {
            appViewModel.api()
                .addIntakeLine(
                    sessionId,
                    AddIntakeLineRequest(
                        productId = productId.value,
                        createProduct = create,
                        quantity = quantity,
                        costPrice = cost,
                        sellingPrice = sell,
                        bulkPrice = bulk,
                        clientStoreId = selectedClientId.value.ifBlank { null },
                        variantNotes = variantNotes.value.ifBlank { null },
                        imageUrl = url1,
                        imageUrlSecondary = url2,
                        alternateCode = alternateCode.value.trim().ifBlank { null },
                        // Locations are given at allocation, not when the line is added.
                        locations = emptyList(),
                    ),
                )
        }
        onDone()
    } catch (e: Exception) {
        error.value = e.message
    } finally {
        // This always runs, so busy clears after a failure too. onDone runs only when the line was
        // added.
        busy.value = false
    }
}

/**
 * Runs [call] off the main thread and hands its result to [then]; a failure shows in [error].
 * A null [busy] leaves the buttons enabled, for loads that the user need not wait for.
 */
private fun <T> CoroutineScope.request(
    busy: MutableState<Boolean>?,
    error: MutableState<String?>,
    call: suspend () -> T,
    then: (T) -> Unit,
) {
    // Busy and error change before the launch, so buttons bound to !busy turn off at the next
    // recomposition, even before the call starts.
    busy?.value = true
    error.value = null
    // Runs in the receiver scope, either a LaunchedEffect's or a rememberCoroutineScope. The call
    // therefore lives only as long as the screen stays in composition.
    launch {
        try {
            // withContext returns to the launching context, so then runs there, not on IO, and may
            // set Compose state. An exception thrown by then is caught the same way as one from
            // the call.
            then(withContext(Dispatchers.IO) { call() })
        } catch (e: Exception) {
            // An exception without a message still shows text; for example, a bare IOException
            // shows "Request failed".
            error.value = e.message ?: "Request failed"
        } finally {
            busy?.value = false
        }
    }
}

/**
 * Shared layout for the intake forms. It scrolls, so the buttons stay reachable on long forms, and
 * it keeps 12dp between items.
 */
@Composable
private fun IntakeColumn(content: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) { content() }
}

@Composable
private fun Field(label: String, state: MutableState<String>, number: Boolean = false) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = if (number) KeyboardType.Decimal else KeyboardType.Text),
    )
}

/** One chip per option, so each choice is a plain tap on its label. */
@Composable
private fun Choices(options: List<Pair<String?, String>>, selected: String?, onSelect: (String?) -> Unit) {
    // A chip is selected when its id equals selected, so a null id stands for "no choice" and is
    // selected when null is passed.
    options.forEach { (id, label) ->
        FilterChip(selected = id == selected, onClick = { onSelect(id) }, label = { Text(label) })
    }
}

/**
 * A null error shows no text, and the spinner follows busy.
 */
@Composable
private fun BusyAndError(busy: MutableState<Boolean>, error: MutableState<String?>) {
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (busy.value) CircularProgressIndicator()
}

/**
 * Full-width button; outlined marks the secondary actions, such as Back.
 */
@Composable
private fun WideButton(text: String, enabled: Boolean = true, outlined: Boolean = false, onClick: () -> Unit) {
    if (outlined) {
        OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
    } else {
        Button(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled) { Text(text) }
    }
}

/**
 * Start page for intake. The user picks a supplier and markups and starts a session, or opens a
 * session still pending allocation. onSession receives the new session's id, and onAllocate
 * receives a pending session's id.
 */
@Composable
fun IntakeStartScreen(
    vm: AppViewModel,
    onSession: (String) -> Unit,
    onAllocate: (String) -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var settings by remember { mutableStateOf<MobileSettingsResponse?>(null) }
    var pending by remember { mutableStateOf<List<PendingAllocationSessionDto>>(emptyList()) }
    val supplierId = remember { mutableStateOf("") }
    val retailPct = remember { mutableStateOf("") }
    val bulkPct = remember { mutableStateOf("") }
    // Runs on every return here, so a session allocated meanwhile leaves the pending list.
    LaunchedEffect(Unit) {
        // Both loads run one after the other inside one request. If either fails, neither result
        // is applied and a single error shows.
        request(busy, error, { loadMobileSettings(vm) to loadPendingAllocationSessions(vm) }) { (s, p) ->
            settings = s
            // The markup fields are filled from the settings as text, ready to be edited before
            // starting.
            retailPct.value = s.retailMarkupPercent.toString()
            bulkPct.value = s.bulkMarkupPercent.toString()
            pending = p
        }
    }
    IntakeColumn {
        Text("New intake", style = MaterialTheme.typography.headlineSmall)
        Text("Supplier")
        // The options come only from settings and none is null, so orEmpty just fits the type.
        // Until a chip is tapped, supplierId is "" and Start intake stays disabled.
        Choices(settings?.suppliers.orEmpty().map { it.id to it.name }, supplierId.value) { supplierId.value = it.orEmpty() }
        Field("Retail markup %", retailPct, number = true)
        Field("Bulk markup %", bulkPct, number = true)
        BusyAndError(busy, error)
        WideButton("Start intake", enabled = !busy.value && supplierId.value.isNotEmpty()) {
            // startIntakeSession receives the states themselves and reads them when the call runs.
            // Only the returned session's id goes on to onSession.
            scope.request(busy, error, { startIntakeSession(vm, supplierId, retailPct, bulkPct) }) { onSession(it.id) }
        }
        WideButton("Back", outlined = true, onClick = onBack)
        Text("Pending allocation", style = MaterialTheme.typography.titleMedium)
        if (pending.isEmpty()) Text("No sessions pending allocation")
        pending.forEach { p ->
            Text("${p.supplierName}: ${p.pendingLines} of ${p.totalLines} lines pending")
            // Each pending session gets its own button, which passes that session's id.
            WideButton("Allocate", outlined = true) { onAllocate(p.id) }
        }
    }
}

/**
 * Edits one session: lists its lines with a delete button each, edits its invoice details and
 * markups, and leads to adding a line, the summary, or cancelling.
 */
@Composable
fun IntakeSessionScreen(
    sessionId: String,
    app: AppViewModel,
    onAddLine: (draftId: String) -> Unit,
    onSummary: () -> Unit,
    onCancelled: () -> Unit,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var session by remember { mutableStateOf<ReceivingSessionDto?>(null) }
    var saved by remember { mutableStateOf(false) }
    val invoiceRef = remember { mutableStateOf("") }
    val invoiceTotal = remember { mutableStateOf("") }
    val amountPaid = remember { mutableStateOf("") }
    val bankRef = remember { mutableStateOf("") }
    val retailPct = remember { mutableStateOf("") }
    val bulkPct = remember { mutableStateOf("") }
    // Each entry into composition (also the return from adding a line) reads the session anew.
    LaunchedEffect(Unit) {
        // Server values fill the editable fields, and null strings become "". Saving an untouched
        // blank field therefore sends null again.
        request(busy, error, { fetchSession(app, sessionId) }) { s ->
            session = s
            invoiceRef.value = s.invoiceReference.orEmpty()
            invoiceTotal.value = s.invoiceTotal.orEmpty()
            amountPaid.value = s.amountPaid.orEmpty()
            bankRef.value = s.bankReference.orEmpty()
            retailPct.value = s.retailMarkupPercent
            bulkPct.value = s.bulkMarkupPercent
        }
    }
    IntakeColumn {
        val s = session
        Text("Intake: ${s?.supplier?.name.orEmpty()}", style = MaterialTheme.typography.headlineSmall)
        BusyAndError(busy, error)
        // Until the first load succeeds, only the heading and the busy or error line show.
        if (s == null) return@IntakeColumn
        Text("Status: ${s.status}")
        if (s.lines.isEmpty()) Text("No lines yet")
        s.lines.forEach { line ->
            Text("${line.product?.title ?: line.description.orEmpty()} × ${line.quantity}")
            Text("Cost ${line.costPrice} · Selling ${line.sellingPrice} · Bulk ${line.bulkPrice}")
            line.clientStore?.let { Text("Client: ${it.name}") }
            WideButton("Delete", enabled = !busy.value, outlined = true) {
                // Delete and the re-read run in one request, so busy covers both and the list
                // shown is the server's state after the delete.
                scope.request(busy, error, {
                    app.api().deleteIntakeLine(sessionId, line.id)
                    fetchSession(app, sessionId)
                }) { session = it }
            }
        }
        // A fresh random draft id on every tap gives each new line its own route entry. The
        // add-line form's saveable state, keyed by that id, starts empty.
        WideButton("Add line", enabled = !busy.value) { onAddLine(UUID.randomUUID().toString()) }
        Field("Invoice reference", invoiceRef)
        Field("Invoice total", invoiceTotal, number = true)
        Field("Amount paid", amountPaid, number = true)
        Field("Bank reference", bankRef)
        Field("Retail markup %", retailPct, number = true)
        Field("Bulk markup %", bulkPct, number = true)
        if (saved) Text("Invoice details saved")
        WideButton("Save invoice details", enabled = !busy.value) {
            // Blank or unparsable numbers are sent as null; for example, "12,50" with a comma
            // gives null for that field. Blank texts are sent as null too.
            val body = UpdateIntakeMetaRequest(
                invoiceReference = invoiceRef.value.ifBlank { null },
                invoiceTotal = invoiceTotal.value.toDoubleOrNull(),
                amountPaid = amountPaid.value.toDoubleOrNull(),
                bankReference = bankRef.value.ifBlank { null },
                retailMarkupPercent = retailPct.value.toDoubleOrNull(),
                bulkMarkupPercent = bulkPct.value.toDoubleOrNull(),
            )
            // The session returned by the update replaces the one shown, and saved turns on the
            // confirmation text.
            scope.request(busy, error, { app.api().updateIntakeMeta(sessionId, body) }) {
                session = it
                saved = true
            }
        }
        WideButton("Review and complete", enabled = !busy.value, onClick = onSummary)
        WideButton("Cancel intake", enabled = !busy.value, outlined = true) {
            // onCancelled runs only after the server accepts the cancel.
            scope.request(busy, error, { app.api().cancelIntake(sessionId) }) { onCancelled() }
        }
        WideButton("Back", outlined = true, onClick = onBack)
    }
}

/**
 * Form for one new line, keyed by draftId. Results from other screens arrive as parameters: a
 * scanned code, and captured photo paths for slots 1 and 2. Each is applied once and then reported
 * through its consumed callback.
 */
@Composable
fun IntakeAddLineScreen(
    sessionId: String,
    draftId: String,
    viewModel: AppViewModel,
    scannedBarcode: String?,
    onScannedBarcodeConsumed: () -> Unit,
    capturedPhotoPath1: String?,
    capturedPhotoPath2: String?,
    onCapturedPhotoConsumed: (Int) -> Unit,
    onOpenScan: () -> Unit,
    onOpenPhoto: (Int) -> Unit,
    onBack: () -> Unit,
    onSavedAndBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var settings by remember { mutableStateOf<MobileSettingsResponse?>(null) }
    // Saveable, because the form leaves composition while the scan or photo screen is open.
    val barcode = rememberSaveable(draftId) { mutableStateOf("") }
    // A null productId means saving creates a new product; a lookup hit sets it.
    val productId = rememberSaveable(draftId) { mutableStateOf<String?>(null) }
    // Holds the message about the last lookup, if there has been one.
    var found by rememberSaveable(draftId) { mutableStateOf<String?>(null) }
    val title = rememberSaveable(draftId) { mutableStateOf("") }
    val quantity = rememberSaveable(draftId) { mutableStateOf("") }
    val cost = rememberSaveable(draftId) { mutableStateOf("") }
    val sell = rememberSaveable(draftId) { mutableStateOf("") }
    val bulk = rememberSaveable(draftId) { mutableStateOf("") }
    val clientId = rememberSaveable(draftId) { mutableStateOf("") }
    val variantNotes = rememberSaveable(draftId) { mutableStateOf("") }
    val alternateCode = rememberSaveable(draftId) { mutableStateOf("") }
    val photo1 = rememberSaveable(draftId) { mutableStateOf<String?>(null) }
    val photo2 = rememberSaveable(draftId) { mutableStateOf<String?>(null) }
    // A gallery pick fills the same path state as a camera capture, so both upload the same way at
    // save.
    val gallery1 = rememberProductPhotoActions { photo1.value = it.absolutePath }
    val gallery2 = rememberProductPhotoActions { photo2.value = it.absolutePath }

    // No match clears productId, so saving creates a product from the title and barcode.
    fun lookUp(code: String) {
        // The field shows the code as given; only the lookup receives it trimmed.
        barcode.value = code
        // A hit also replaces the title with the product's title. A miss keeps whatever title was
        // typed.
        scope.request(busy, error, { lookupResult(viewModel, code.trim()) }) { r ->
            productId.value = (r as? LookupResult.Product)?.id
            if (r is LookupResult.Product) title.value = r.title
            found = if (r is LookupResult.Product) "Existing product: ${r.title}" else "No match: a new product is created"
        }
    }
    // Settings load without busy, so the form stays usable meanwhile; only the client chips wait
    // for them.
    LaunchedEffect(Unit) { request(null, error, { fetchSettings(viewModel) }) { settings = it } }
    // Keyed on the value, so each new scanned code is looked up once. Reporting it as consumed
    // lets the caller drop it; otherwise this effect would apply it again each time the form
    // re-enters composition.
    LaunchedEffect(scannedBarcode) {
        scannedBarcode?.let {
            lookUp(it)
            onScannedBarcodeConsumed()
        }
    }
    // Same hand-off for photo slot 1. The number passed back tells the caller which path to drop.
    LaunchedEffect(capturedPhotoPath1) {
        capturedPhotoPath1?.let {
            photo1.value = it
            onCapturedPhotoConsumed(1)
        }
    }
    LaunchedEffect(capturedPhotoPath2) {
        capturedPhotoPath2?.let {
            photo2.value = it
            onCapturedPhotoConsumed(2)
        }
    }
    IntakeColumn {
        Text("New line", style = MaterialTheme.typography.headlineSmall)
        Field("Barcode", barcode)
        // Look up needs a non-blank code and no call in flight.
        WideButton("Look up", enabled = !busy.value && barcode.value.isNotBlank()) { lookUp(barcode.value) }
        WideButton("Scan barcode", enabled = !busy.value, outlined = true, onClick = onOpenScan)
        found?.let { Text(it) }
        Field("Title", title)
        Field("Quantity", quantity, number = true)
        Field("Cost price", cost, number = true)
        Field("Selling price", sell, number = true)
        Field("Bulk price", bulk, number = true)
        Text("Client")
        // Example: clientId "" maps to null, so the None chip shows selected. Tapping None stores
        // "" again, which the submit turns back into a null client.
        Choices(listOf(null to "None") + settings?.clients.orEmpty().map { it.id to it.name }, clientId.value.ifBlank { null }) {
            clientId.value = it.orEmpty()
        }
        Field("Variant notes", variantNotes)
        Field("Alternate code", alternateCode)
        // The slot number, 1 or 2, goes to onOpenPhoto and matches the numbers that
        // onCapturedPhotoConsumed reports.
        listOf(Triple(1, photo1, gallery1), Triple(2, photo2, gallery2)).forEach { (slot, path, gallery) ->
            Text("Photo $slot: ${if (path.value != null) "set" else "none"}")
            WideButton("Take photo", enabled = !busy.value, outlined = true) { onOpenPhoto(slot) }
            WideButton("Pick from gallery", enabled = !busy.value, outlined = true, onClick = gallery.pickFromGallery)
        }
        BusyAndError(busy, error)
        WideButton("Save line", enabled = !busy.value) {
            // All four values must parse before anything is sent. For example, quantity "2.5"
            // gives null from toIntOrNull and shows the message, while the prices accept decimals.
            val q = quantity.value.toIntOrNull()
            val c = cost.value.toDoubleOrNull()
            val s = sell.value.toDoubleOrNull()
            val b = bulk.value.toDoubleOrNull()
            if (q == null || c == null || s == null || b == null) {
                error.value = "Enter the quantity and all three prices"
                return@WideButton
            }
            // Busy and error are set by hand here because intakeAddLineSubmit has its own try and
            // finally, which clears busy.
            busy.value = true
            error.value = null
            scope.launch {
                intakeAddLineSubmit(
                    appViewModel = viewModel,
                    cost = c,
                    sell = s,
                    bulk = b,
                    onDone = onSavedAndBack,
                    pendingPhotoPath1 = photo1,
                    productId = productId,
                    pendingPhotoPath2 = photo2,
                    title = title,
                    barcode = barcode,
                    sessionId = sessionId,
                    quantity = q,
                    selectedClientId = clientId,
                    variantNotes = variantNotes,
                    alternateCode = alternateCode,
                    error = error,
                    busy = busy,
                )
            }
        }
        // Unlike Back on the other screens, this one is off while busy, so the form cannot be left
        // while the save runs in its scope.
        WideButton("Back", enabled = !busy.value, outlined = true, onClick = onBack)
    }
}

/**
 * Every code the preview reports goes straight to onCodeScanned. The weight gives the preview all
 * the height above the Back button.
 */
@Composable
fun IntakeBarcodeScanScreen(onCodeScanned: (String) -> Unit, onBack: () -> Unit) {
    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        BarcodeCameraPreview(modifier = Modifier.fillMaxWidth().weight(1f), onBarcode = onCodeScanned)
        WideButton("Back", outlined = true, onClick = onBack)
    }
}

/**
 * Chooses a location for each pending line of one session and hands the choices to
 * runIntakeAllocation.
 */
@Composable
fun IntakeAllocateScreen(sessionId: String, app: AppViewModel, onBack: () -> Unit, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var lines by remember { mutableStateOf<List<ReceivingLineDto>>(emptyList()) }
    var locations by remember { mutableStateOf<List<LocationDto>>(emptyList()) }
    // Maps a line id to its chosen location id; a line with no entry has no location.
    val locationByLine = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // Lines whose stock is applied drop out, at the first load and after a refused allocation.
    suspend fun pendingLines() = refreshIntakeSession(app, sessionId).lines.filter { it.stockAppliedAt == null }
    LaunchedEffect(Unit) {
        // Lines and settings arrive in one request, so neither is shown unless both load.
        request(busy, error, { pendingLines() to loadMobileSettings(app) }) { (pending, settings) ->
            lines = pending
            locations = settings.locations
            // With a default location, every loaded line starts on it; without one, the map stays
            // empty and all lines show None. Example: lines A and B with default D give {A: D, B:
            // D}.
            settings.locations.firstOrNull { it.isDefault }?.let { d ->
                locationByLine.value = lines.associate { it.id to d.id }
            }
        }
    }
    IntakeColumn {
        Text("Allocate stock", style = MaterialTheme.typography.headlineSmall)
        // Hidden while busy, so the message does not flash before the first load finishes.
        if (lines.isEmpty() && !busy.value) Text("No lines to allocate")
        lines.forEach { line ->
            Text("${line.product?.title ?: line.description.orEmpty()} × ${line.quantity}")
            // Tapping None removes the line's entry, and tapping a location adds or replaces it.
            // From {A: D, B: D}, None on B leaves {A: D}.
            Choices(listOf(null to "None") + locations.map { it.id to it.name }, locationByLine.value[line.id]) { id ->
                locationByLine.value = if (id == null) locationByLine.value - line.id else locationByLine.value + (line.id to id)
            }
        }
        BusyAndError(busy, error)
        WideButton("Allocate", enabled = !busy.value && lines.isNotEmpty()) {
            // Set by hand because runIntakeAllocation receives busy and error itself.
            busy.value = true
            error.value = null
            scope.launch {
                runIntakeAllocation(onDone, lines, app, sessionId, locationByLine, error, busy)
                // A refused try may have applied earlier lines: read the session again so they drop out.
                if (error.value != null) {
                    try {
                        // The re-read runs on IO and replaces the list, while the choices in
                        // locationByLine are kept. A failed re-read replaces the allocation's
                        // error with its own message.
                        lines = withContext(Dispatchers.IO) { pendingLines() }
                    } catch (e: Exception) {
                        error.value = e.message ?: "Request failed"
                    }
                }
            }
        }
        WideButton("Back", outlined = true, onClick = onBack)
    }
}

/**
 * Shows the session's status, cost and payment totals, and a per-client cost breakdown, and offers
 * completion.
 */
@Composable
fun IntakeSummaryScreen(
    sessionId: String,
    app: AppViewModel,
    onBack: () -> Unit,
    onDone: () -> Unit,
    onFinalised: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    var summary by remember { mutableStateOf<IntakeSummaryResponse?>(null) }
    // Loaded once each time the screen enters composition.
    LaunchedEffect(Unit) { request(busy, error, { app.api().getIntakeSummary(sessionId) }) { summary = it } }
    IntakeColumn {
        Text("Intake summary", style = MaterialTheme.typography.headlineSmall)
        summary?.let { s ->
            Text("Status: ${s.session.status}")
            Text("Lines cost total: ${s.linesCostTotal}")
            Text("Invoice total: ${s.invoiceTotal ?: "-"}")
            Text("Amount paid: ${s.amountPaid ?: "-"}")
            Text("Reconciliation: ${s.reconciliationStatus ?: "-"}")
            s.clientBreakdown.forEach { Text("${it.clientName}: ${it.costTotal}") }
            // Completion is offered only while the status is not "completed". The returned summary
            // replaces the shown one before onFinalised runs.
            if (s.session.status != "completed") {
                WideButton("Complete intake", enabled = !busy.value) {
                    scope.request(busy, error, { app.api().completeIntake(sessionId) }) {
                        summary = it
                        onFinalised()
                    }
                }
            }
        }
        BusyAndError(busy, error)
        // onBack is how this screen reaches allocation; IntakeSummaryRoute makes it open the
        // allocation screen for this session.
        WideButton("Allocate stock", enabled = !busy.value, outlined = true, onClick = onBack)
        // Done stays enabled even while a call runs.
        WideButton("Done", outlined = true, onClick = onDone)
    }
}

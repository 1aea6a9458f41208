package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState
import com.obsano.scanner.data.CreateProductRequest
import com.obsano.scanner.data.LookupRequest
import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.data.MobileSettingsResponse
import com.obsano.scanner.data.ReceivingSessionDto
import com.obsano.scanner.network.UploadClient
import java.io.File
import kotlinx.coroutines.Dispatchers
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

private suspend fun lookupResult(appViewModel: AppViewModel, trimmed: String): LookupResult =
    appViewModel.api().lookup(LookupRequest(trimmed))

private suspend fun fetchSettings(appViewModel: AppViewModel): MobileSettingsResponse = appViewModel.api().settings()

private suspend fun fetchSession(appViewModel: AppViewModel, sessionId: String): ReceivingSessionDto =
    appViewModel.api().getIntakeSession(sessionId)

private suspend fun intakeAddLineSubmit(
    appViewModel: AppViewModel,
    c: Double,
    sell: Double,
    bul: Double,
    onDone: () -> Unit,
    pendingPhotoPath1: MutableState<String?>,
    productId: MutableState<String?>,
    pendingPhotoPath2: MutableState<String?>,
    title: MutableState<String>,
    barcode: MutableState<String>,
    sessionId: String,
    q: Int,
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
        val url1 = uploadLocal(token, productId, pendingPhotoPath1)
        val url2 = uploadLocal(token, productId, pendingPhotoPath2)
        // Only a line without an existing product needs a create request.
        val create =
            if (productId.value == null) {
                CreateProductRequest(
                    title = title.value.ifBlank { barcode.value },
                    cost = c,
                    sell_price = sell,
                    bulk_price = bul,
                    barcode = barcode.value.ifBlank { null },
                    image_url = url1,
                    photo_url2 = url2,
                    stock = 0,
                )
            } else {
                null
            }
        withContext(Dispatchers.IO) {
            appViewModel.api()
                .addIntakeLine(
                    intakeId = sessionId,
                    quantity = q,
                    cost_price = c,
                    unit_price = sell,
                    unit_cost = c,
                    unit_sell_price = sell,
                    unit_bulk_price = bul,
                    base_price = sell,
                    price = sell,
                    productId = productId.value,
                    clientId = selectedClientId.value.ifBlank { null },
                    notes = variantNotes.value.ifBlank { null },
                    photo_url_1 = url1,
                    photo_url_2 = url2,
                    alternate_barcode = alternateCode.value.trim().ifBlank { null },
                    new_Product = create,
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

/*
 * Receives stock for a product off the main thread and reports the outcome through onMessage. It
 * then reloads the product to update the title and quantity the screen shows.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.LookupResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun receiveProductFlow(
    onMessage: (String) -> Unit,
    onBusy: (Boolean) -> Unit,
    receiveQty: MutableState<String>,
    appViewModel: AppViewModel,
    lookup: LookupResult.Product,
    supplierBarcode: MutableState<String>,
    title: MutableState<String>,
    qty: MutableState<Int>,
) {
    try {
        // Blank or non-numeric text falls back to 1, so "abc" sends 1, while "0" or "-2" pass
        // through unchanged.
        val q = receiveQty.value.toIntOrNull() ?: 1
        withContext(Dispatchers.IO) { productReceive(appViewModel, lookup, q, supplierBarcode) }
        onMessage("Received.")
        val refreshed = withContext(Dispatchers.IO) { productRefresh(appViewModel, lookup) }
        // Any other lookup type leaves title and qty as they were.
        if (refreshed is LookupResult.Product) {
            title.value = refreshed.title
            qty.value = refreshed.qty
        }
    } catch (e: Exception) {
        onMessage(e.message ?: "Error")
    } finally {
        onBusy(false)
    }
}

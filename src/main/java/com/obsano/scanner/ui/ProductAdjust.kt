/*
 * Passes the delta and reason to productAdjust on the IO dispatcher, then calls productRefresh
 * there too and pushes the refreshed title and quantity back through the caller's setter
 * callbacks.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState
import com.obsano.scanner.data.LookupResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun runProductAdjust(
    appViewModel: AppViewModel,
    lookup: LookupResult.Product,
    delta: Int,
    adjustReason: MutableState<String>,
    setProductTitle: (String) -> Unit,
    setProductQty: (Int) -> Unit,
    setMessage: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
) {
    try {
        withContext(Dispatchers.IO) { productAdjust(appViewModel, lookup, delta, adjustReason) }
        setMessage("Adjusted.")
        val refreshed = withContext(Dispatchers.IO) { productRefresh(appViewModel, lookup) }
        // A refresh that yields a non-product result leaves the shown values as they were,
        // although "Adjusted." has already been set.
        if (refreshed is LookupResult.Product) {
            setProductTitle(refreshed.title)
            setProductQty(refreshed.qty)
        }
    } catch (e: Exception) {
        setMessage(e.message ?: "Error")
    } finally {
        // Busy is cleared after success and failure alike.
        setBusy(false)
    }
}

/*
 * Sends a receive request for the product with the given quantity and the current supplier barcode
 * text.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.LookupResult
import com.obsano.scanner.data.OkResponse
import com.obsano.scanner.data.ReceiveRequest

/**
 * The barcode text is passed as it stands, even when blank.
 */
internal suspend fun productReceive(
    appViewModel: AppViewModel,
    lookup: LookupResult.Product,
    qty: Int,
    supplierBarcode: MutableState<String>,
): OkResponse =
    appViewModel.api().receive(ReceiveRequest(lookup.id, supplierBarcode.value, qty))

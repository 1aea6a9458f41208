/*
 * Runs the line allocation on the IO dispatcher, then calls onDone on success or stores the
 * exception's message in error on failure.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.ReceivingLineDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runIntakeAllocation(
    onDone: () -> Unit,
    pendingLines: List<ReceivingLineDto>,
    appViewModel: AppViewModel,
    sessionId: String,
    locationByLine: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        withContext(Dispatchers.IO) {
            allocateIntakeLines(
                pendingLines = pendingLines,
                appViewModel = appViewModel,
                sessionId = sessionId,
                locationByLine = locationByLine,
            )
        }
        onDone()
    } catch (e: Exception) {
        // An exception without a message sets error to null.
        error.value = e.message
    } finally {
        // Reset in finally so busy clears after success and after failure alike.
        busy.value = false
    }
}

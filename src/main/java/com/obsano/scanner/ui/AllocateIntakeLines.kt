/*
 * Sends one allocation request per pending line, placing the line's full quantity at the location
 * chosen for its id.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.AllocateLineLocationsRequest
import com.obsano.scanner.data.IntakeLocationInput
import com.obsano.scanner.data.ReceivingLineDto

internal suspend fun allocateIntakeLines(
    pendingLines: List<ReceivingLineDto>,
    appViewModel: AppViewModel,
    sessionId: String,
    locationByLine: MutableState<Map<String, String>>,
) {
    pendingLines.forEach { line ->
        val lid = locationByLine.value[line.id]
        // A missing or blank choice throws here, after earlier lines in the list have already been
        // sent and before any later line is sent.
        if (lid.isNullOrBlank()) {
            throw IllegalStateException("Select a location for every line")
        }
        appViewModel.api().allocateIntakeLine(
            sessionId,
            line.id,
            AllocateLineLocationsRequest(
                locations = listOf(
                    IntakeLocationInput(
                        locationId = lid,
                        quantity = line.quantity,
                    ),
                ),
            ),
        )
    }
}

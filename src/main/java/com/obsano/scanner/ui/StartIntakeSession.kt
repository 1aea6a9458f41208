/*
 * Starts an intake session for the selected supplier, using the values currently held in the
 * form's state.
 */
package com.obsano.scanner.ui

import androidx.compose.runtime.MutableState

import com.obsano.scanner.data.ReceivingSessionDto
import com.obsano.scanner.data.StartIntakeRequest

internal suspend fun startIntakeSession(
    appViewModel: AppViewModel,
    selectedSupplierId: MutableState<String>,
    retailPct: MutableState<String>,
    bulkPct: MutableState<String>,
): ReceivingSessionDto =
    appViewModel.api().startIntake(
        StartIntakeRequest(
            supplierId = selectedSupplierId.value,
            retailMarkupPercent = retailPct.value.toDoubleOrNull(),
            bulkMarkupPercent = bulkPct.value.toDoubleOrNull(),
        ),
    )

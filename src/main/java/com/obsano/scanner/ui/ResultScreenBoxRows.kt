/*
 * Loads the contents of a box from the API, using the box's id.
 */
package com.obsano.scanner.ui

import com.obsano.scanner.data.BoxRowDto
import com.obsano.scanner.data.LookupResult

suspend fun boxRows(appViewModel: AppViewModel, box: LookupResult.Box): List<BoxRowDto> {
    return appViewModel.api().boxContents(box.id)
}

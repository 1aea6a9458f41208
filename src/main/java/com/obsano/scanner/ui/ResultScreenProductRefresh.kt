/*
 * Fetches the latest lookup result for the product by its id.
 */
package com.obsano.scanner.ui

import com.obsano.scanner.data.LookupResult

internal suspend fun productRefresh(
    appViewModel: AppViewModel,
    lookup: LookupResult.Product,
): LookupResult = appViewModel.api().refreshProduct(lookup.id)

package com.obsano.scanner.data

import kotlinx.serialization.Serializable

/**
 * Retail and bulk markup percentages, plus the location, client and
 * supplier lists.
 */
@Serializable
data class MobileSettingsResponse(
    val retailMarkupPercent: Double,
    val bulkMarkupPercent: Double,
    val locations: List<LocationDto>,
    val clients: List<ClientDto>,
    val suppliers: List<SupplierListDto>,
)

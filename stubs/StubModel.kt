// Stand-in for the stock server (not the real one): the in-memory state of StockServer, for tests
// and the start command. Seeded from stubs/seed.json; tests read these objects for assertions.
package com.obsano.scanner.stub

import kotlinx.serialization.Serializable
import kotlin.math.abs
import kotlin.math.roundToLong

@Serializable
class StubUser(val id: String, val email: String, val password: String, val name: String, val role: String)

@Serializable
class StubLocation(val id: String, val name: String, val isDefault: Boolean = false)

@Serializable
class StubClient(val id: String, val name: String)

@Serializable
class StubSupplier(val id: String, val name: String, val barcode: String)

@Serializable
class StubProduct(
    val id: String,
    var title: String,
    var barcode: String? = null,
    var sku: String? = null,
    var costPrice: Double,
    var sellingPrice: Double,
    var bulkPrice: Double,
    var supplierId: String? = null,
    var imageUrl: String? = null,
    var imageUrlSecondary: String? = null,
    var reorderPoint: Int? = null,
    /** Location id to quantity. */
    val stock: MutableMap<String, Int> = mutableMapOf(),
    val alternateCodes: MutableList<String> = mutableListOf(),
) {
    val qty: Int get() = stock.values.sum()
}

@Serializable
class StubBox(
    val id: String,
    val barcode: String,
    val label: String,
    val locationId: String? = null,
    val zone: String? = null,
    val aisle: String? = null,
    val shelf: String? = null,
    /** Product id to quantity. */
    val contents: MutableMap<String, Int> = mutableMapOf(),
)

@Serializable
class StubRelease(val versionName: String, val versionCode: Int, val apkFile: String, val updated: String? = null)

@Serializable
class StubSettings(
    val retailMarkupPercent: Double,
    val bulkMarkupPercent: Double,
    val locations: List<StubLocation>,
    val clients: List<StubClient>,
    val suppliers: List<StubSupplier>,
)

/** The shape of stubs/seed.json. */
@Serializable
class StubSeed(
    val users: List<StubUser>,
    val settings: StubSettings,
    val products: List<StubProduct>,
    val boxes: List<StubBox>,
    val release: StubRelease,
)

class StubSession(
    val id: String,
    val supplierId: String,
    var retailMarkupPercent: Double,
    var bulkMarkupPercent: Double,
) {
    var status = "open"
    var invoiceReference: String? = null
    var invoiceTotal: Double? = null
    var amountPaid: Double? = null
    var bankReference: String? = null
    var completedAt: String? = null
    val lines = mutableListOf<StubLine>()

    val linesCostTotal: Double get() = costTotal(lines)

    val reconciliationStatus: String
        get() {
            val invoice = invoiceTotal ?: return "no_invoice"
            val paid = amountPaid ?: 0.0
            return when {
                abs(linesCostTotal - invoice) > 0.01 -> "mismatch"
                paid <= 0.0 -> "unpaid"
                paid < invoice - 0.01 -> "partially_paid"
                else -> "paid"
            }
        }
}

class StubLine(
    val id: String,
    val productId: String,
    val quantity: Int,
    val costPrice: Double,
    val sellingPrice: Double,
    val bulkPrice: Double,
    val description: String?,
    val variantNotes: String?,
    val clientStoreId: String?,
    val imageUrl: String?,
    val imageUrlSecondary: String?,
    val alternateCode: String?,
) {
    var locations: List<StubLineLocation> = emptyList()
    var stockAppliedAt: String? = null
}

class StubLineLocation(val locationId: String, val quantity: Int, val storageBoxId: String?)

class StubUpload(val name: String, val productId: String?, val contentType: String, val bytes: ByteArray)

internal fun costTotal(lines: List<StubLine>): Double = round2(lines.sumOf { it.quantity * it.costPrice })

private fun round2(x: Double): Double = (x * 100).roundToLong() / 100.0

/*
 * Decodes a lookup result from JSON: kotlinx.serialization reads the "kind" field and builds the
 * matching subclass (product, box, supplier or none), and the sealed parent lets a when over these
 * four be exhaustive.
 */
package com.obsano.scanner.data

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/** Lookup result; the `kind` discriminator selects the shape. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
@JsonClassDiscriminator("kind")
sealed class LookupResult {
  /**
   * Fields with defaults may be absent from the JSON, but id, title and qty must be present.
   */
  @Serializable @SerialName("product")
  data class Product(
    val id: String,
    val title: String,
    val barcode: String? = null,
    val qty: Int,
    val costPrice: Double? = null,
    val sellingPrice: Double? = null,
    val bulkPrice: Double? = null,
    val imageUrl: String? = null,
    val supplier: ProductSupplierDto? = null,
    val stockByLocation: List<StockByLocationDto> = emptyList(),
    val storagePlaces: List<StoragePlaceDto> = emptyList(),
    val alternateCodes: List<String> = emptyList(),
  ) : LookupResult()

  @Serializable @SerialName("box")
  data class Box(val id: String, val label: String, val barcode: String) : LookupResult()

  @Serializable @SerialName("supplier")
  data class Supplier(val id: String, val name: String, val barcode: String) : LookupResult()

  /**
   * Carries no fields, and as a plain class its instances compare by identity.
   */
  @Serializable @SerialName("none")
  class None : LookupResult()
}

// Stand-in for the stock server (not the real one), for tests and the start command: serves the
// app's REST calls over HTTPS on 127.0.0.1:443 from in-memory state seeded by stubs/seed.json.
package com.obsano.scanner.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.time.Instant
import java.util.Locale
import java.util.UUID

class StockServer private constructor(seed: StubSeed) {
    val users: List<StubUser> = seed.users
    var retailMarkupPercent = seed.settings.retailMarkupPercent
    var bulkMarkupPercent = seed.settings.bulkMarkupPercent
    val locations: List<StubLocation> = seed.settings.locations
    val clients: List<StubClient> = seed.settings.clients
    val suppliers: List<StubSupplier> = seed.settings.suppliers
    val products: MutableList<StubProduct> = seed.products.toMutableList()
    val boxes: List<StubBox> = seed.boxes
    val release: StubRelease = seed.release
    @Volatile var releaseVersionCode = seed.release.versionCode
    @Volatile var failVersionApi = false
    @Volatile var failVersionFile = false
    val tokens = mutableMapOf<String, StubUser>()
    val sessions = mutableListOf<StubSession>()
    val uploads = mutableListOf<StubUpload>()
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }

    fun close() = server.shutdown()

    private class Fail(val code: Int, override val message: String) : Exception(message)

    private fun fail(code: Int, message: String): Nothing = throw Fail(code, message)

    private fun reply(code: Int, body: JsonElement) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun handle(r: RecordedRequest): MockResponse = synchronized(this) {
        try {
            val p = r.requestUrl!!.pathSegments.filter { it.isNotEmpty() }
            if (r.method == "GET" && p.size == 2 && p[0] == "uploads") {
                val u = uploads.firstOrNull { it.name == p[1] } ?: fail(404, "Upload not found")
                return MockResponse().setHeader("Content-Type", u.contentType).setBody(Buffer().write(u.bytes))
            }
            reply(200, route(r.method!!, p, r))
        } catch (e: Fail) {
            reply(e.code, obj("error" to e.message))
        } catch (e: Exception) {
            reply(500, obj("error" to e.toString()))
        }
    }

    private fun route(m: String, p: List<String>, r: RecordedRequest): JsonElement {
        if (m == "GET" && p == listOf("downloads", "version.json")) return manifest(failVersionFile)
        if (p.size < 3 || p[0] != "api" || p[1] != "mobile") fail(404, "Not found")
        val s = p.drop(2)
        if (m == "POST" && s == listOf("auth", "login")) return login(body(r))
        val auth = r.getHeader("Authorization").orEmpty()
        if (!auth.startsWith("Bearer ") || auth.removePrefix("Bearer ") !in tokens) fail(401, "Unauthorized")
        fun at(method: String, vararg pattern: String) = m == method && s.size == pattern.size &&
            pattern.indices.all { pattern[it] == "*" || pattern[it] == s[it] }
        return when {
            at("GET", "settings") -> obj(
                "retailMarkupPercent" to retailMarkupPercent,
                "bulkMarkupPercent" to bulkMarkupPercent,
                "locations" to locations.map(::locationJson),
                "clients" to clients.map { idName(it.id, it.name) },
                "suppliers" to suppliers.map { supplierJson(it) },
            )
            at("GET", "app", "version") -> manifest(failVersionApi)
            at("POST", "scanner", "lookup") -> lookup(body(r))
            at("GET", "scanner", "product", "*") -> productJson(product(s[2]))
            at("POST", "scanner", "products") -> newProduct(body(r)).let { p ->
                obj(
                    "id" to p.id, "title" to p.title, "sku" to p.sku, "barcode" to p.barcode,
                    "costPrice" to money(p.costPrice), "sellingPrice" to money(p.sellingPrice),
                    "bulkPrice" to money(p.bulkPrice), "imageUrl" to p.imageUrl,
                )
            }
            at("POST", "scanner", "receive") -> body(r).let { o ->
                val p = product(o.str("productId"))
                if (suppliers.none { it.barcode == o.str("supplierBarcode")?.trim() }) fail(400, "Unknown supplier barcode")
                move(p, o.int("quantity")?.takeIf { it > 0 } ?: fail(400, "Quantity must be greater than 0"))
            }
            at("POST", "scanner", "adjust") -> body(r).let { o ->
                move(product(o.str("productId")), o.int("delta") ?: fail(400, "delta is required"))
            }
            at("GET", "scanner", "box", "*", "contents") -> {
                val box = boxes.firstOrNull { it.id == s[2] } ?: fail(404, "Box not found")
                json(box.contents.map { (id, q) -> obj("productId" to id, "quantity" to q, "product" to idTitle(product(id))) })
            }
            at("POST", "intake", "session") -> body(r).let { o ->
                val supplierId = o.str("supplierId")?.takeIf { id -> suppliers.any { it.id == id } }
                    ?: fail(400, "Unknown supplier")
                val session = StubSession(
                    newId("intake"), supplierId,
                    retailMarkupPercent = o.num("retailMarkupPercent") ?: retailMarkupPercent,
                    bulkMarkupPercent = o.num("bulkMarkupPercent") ?: bulkMarkupPercent,
                )
                sessions += session
                sessionJson(session)
            }
            at("GET", "intake", "session", "*") -> sessionJson(session(s[2]))
            at("PATCH", "intake", "session", "*") -> updateMeta(openSession(s[2]), body(r))
            at("POST", "intake", "session", "*", "cancel") -> sessionJson(openSession(s[2]).apply { status = "cancelled" })
            at("POST", "intake", "session", "*", "lines") -> addLine(openSession(s[2]), body(r))
            at("DELETE", "intake", "session", "*", "lines", "*") -> {
                if (!openSession(s[2]).lines.removeIf { it.id == s[4] }) fail(404, "Line not found")
                obj("ok" to true)
            }
            at("PATCH", "intake", "session", "*", "lines", "*") -> allocate(session(s[2]), s[4], body(r))
            at("POST", "intake", "session", "*", "complete") ->
                summary(openSession(s[2]).apply { status = "completed"; completedAt = now() })
            at("GET", "intake", "session", "*", "complete") -> summary(session(s[2]))
            at("GET", "intake", "pending-allocation") -> obj(
                "sessions" to sessions.filter { x -> x.status == "completed" && x.lines.any { it.stockAppliedAt == null } }
                    .map { x ->
                        obj(
                            "id" to x.id, "supplierName" to supplierOf(x).name, "completedAt" to x.completedAt,
                            "totalLines" to x.lines.size, "pendingLines" to x.lines.count { it.stockAppliedAt == null },
                        )
                    },
            )
            at("POST", "upload", "product-image") -> upload(r)
            else -> fail(404, "Not found")
        }
    }

    private fun body(r: RecordedRequest): JsonObject = try {
        Json.parseToJsonElement(r.body.readUtf8()).jsonObject
    } catch (e: IllegalArgumentException) {
        fail(400, "Invalid JSON")
    }

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    private fun JsonObject.num(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it.isString }?.doubleOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.takeUnless { it.isString }?.intOrNull
    private fun JsonObject.need(k: String) = num(k) ?: fail(400, "$k is required")

    private fun product(id: String?) = products.firstOrNull { it.id == id } ?: fail(404, "Product not found")
    private fun session(id: String) = sessions.firstOrNull { it.id == id } ?: fail(404, "Session not found")
    private fun openSession(id: String) = session(id).also { if (it.status != "open") fail(409, "Session is ${it.status}") }
    private fun location(id: String) = locations.first { it.id == id }
    private fun supplierOf(s: StubSession) = suppliers.first { it.id == s.supplierId }
    private fun defaultLocationId() = locations.first { it.isDefault }.id

    private fun login(o: JsonObject): JsonElement {
        val user = users.firstOrNull {
            it.email.equals(o.str("email")?.trim(), ignoreCase = true) && it.password == o.str("password")
        } ?: fail(401, "Invalid email or password")
        val u = obj("id" to user.id, "email" to user.email, "name" to user.name, "role" to user.role, "canViewCostPrice" to true)
        val token = UUID.randomUUID().toString().also { tokens[it] = user }
        return obj("accessToken" to token, "expiresIn" to 86400, "user" to u)
    }

    private fun manifest(failing: Boolean): JsonElement {
        if (failing) fail(500, "Version manifest unavailable")
        return obj(
            "versionName" to release.versionName, "versionCode" to releaseVersionCode, "apkFile" to release.apkFile,
            "updated" to release.updated,
        )
    }

    private fun lookup(o: JsonObject): JsonElement {
        val code = o.str("code")?.trim() ?: fail(400, "code is required")
        products.firstOrNull { it.barcode == code || code in it.alternateCodes }?.let { return productJson(it) }
        boxes.firstOrNull { it.barcode == code }?.let {
            return obj("kind" to "box", "id" to it.id, "label" to it.label, "barcode" to it.barcode)
        }
        suppliers.firstOrNull { it.barcode == code }?.let { return supplierJson(it, kind = "supplier") }
        return obj("kind" to "none")
    }

    /** Registers a product; an intake line creates it with no stock and the line's supplier and photos. */
    private fun newProduct(o: JsonObject, intake: StubSession? = null, image1: String? = null, image2: String? = null): StubProduct {
        val title = o.str("title")?.trim()?.ifEmpty { null } ?: fail(400, "title is required")
        val barcode = o.str("barcode")?.trim()?.ifEmpty { null }
        val sku = o.str("sku")?.trim()?.ifEmpty { null }
        if (barcode != null && products.any { it.barcode == barcode || barcode in it.alternateCodes }) fail(409, "Barcode already in use")
        if (sku != null && products.any { it.sku == sku }) fail(409, "SKU already in use")
        val supplierId = o.str("supplierId") ?: intake?.supplierId
        if (supplierId != null && suppliers.none { it.id == supplierId }) fail(400, "Unknown supplier")
        return StubProduct(
            id = newId("prod"), title = title, barcode = barcode, sku = sku, costPrice = o.need("costPrice"),
            sellingPrice = o.need("sellingPrice"), bulkPrice = o.need("bulkPrice"), supplierId = supplierId,
            imageUrl = o.str("imageUrl") ?: image1, imageUrlSecondary = o.str("imageUrlSecondary") ?: image2,
            reorderPoint = o.int("reorderPoint"),
            stock = mutableMapOf(defaultLocationId() to if (intake == null) o.int("initialQuantity") ?: 0 else 0),
        ).also { products += it }
    }

    private fun move(p: StubProduct, delta: Int): JsonElement {
        p.stock.merge(defaultLocationId(), delta, Int::plus)
        return obj("ok" to true)
    }

    private fun updateMeta(s: StubSession, o: JsonObject): JsonElement {
        o.str("invoiceReference")?.let { s.invoiceReference = it }
        o.num("invoiceTotal")?.let { s.invoiceTotal = it }
        o.num("amountPaid")?.let { s.amountPaid = it }
        o.str("bankReference")?.let { s.bankReference = it }
        o.num("retailMarkupPercent")?.let { s.retailMarkupPercent = it }
        o.num("bulkMarkupPercent")?.let { s.bulkMarkupPercent = it }
        return sessionJson(s)
    }

    private fun addLine(s: StubSession, o: JsonObject): JsonElement {
        val quantity = o.int("quantity")?.takeIf { it > 0 } ?: fail(400, "Quantity must be greater than 0")
        val clientId = o.str("clientStoreId")
        if (clientId != null && clients.none { it.id == clientId }) fail(400, "Unknown client store")
        val productId = o.str("productId")
        val alternateCode = o.str("alternateCode")?.trim()?.ifEmpty { null }
        val prices = listOf(o.need("costPrice"), o.need("sellingPrice"), o.need("bulkPrice"))
        val image1 = o.str("imageUrl")
        val image2 = o.str("imageUrlSecondary")
        val create = o["createProduct"] as? JsonObject
        val p = when {
            productId != null -> product(productId)
            create != null -> newProduct(create, s, image1, image2)
            else -> fail(400, "productId or createProduct is required")
        }
        if (alternateCode != null && alternateCode != p.barcode && alternateCode !in p.alternateCodes) {
            p.alternateCodes += alternateCode
        }
        val line = StubLine(
            id = newId("line"), productId = p.id, quantity = quantity, costPrice = prices[0], sellingPrice = prices[1],
            bulkPrice = prices[2], description = o.str("description"), variantNotes = o.str("variantNotes"),
            clientStoreId = clientId, imageUrl = image1, imageUrlSecondary = image2, alternateCode = alternateCode,
        )
        s.lines += line
        return lineJson(line)
    }

    private fun allocate(s: StubSession, lineId: String, o: JsonObject): JsonElement {
        val line = s.lines.firstOrNull { it.id == lineId } ?: fail(404, "Line not found")
        if (line.stockAppliedAt != null) fail(409, "Stock already applied")
        val inputs = (o["locations"] as? JsonArray)?.ifEmpty { null } ?: fail(400, "locations is required")
        val allocations = inputs.map { e ->
            val a = e as? JsonObject ?: fail(400, "Invalid location")
            val locationId = a.str("locationId")?.takeIf { id -> locations.any { it.id == id } }
                ?: fail(400, "Unknown location")
            StubLineLocation(locationId, a.int("quantity") ?: fail(400, "quantity is required"), a.str("storageBoxId"))
        }
        val p = product(line.productId)
        allocations.forEach { p.stock.merge(it.locationId, it.quantity, Int::plus) }
        line.locations = allocations
        line.stockAppliedAt = now()
        return lineJson(line)
    }

    private fun summary(s: StubSession) = obj(
        "linesCostTotal" to s.linesCostTotal,
        "invoiceTotal" to s.invoiceTotal,
        "amountPaid" to s.amountPaid,
        "reconciliationStatus" to s.reconciliationStatus,
        "clientBreakdown" to s.lines.groupBy { it.clientStoreId }.map { (clientId, lines) ->
            obj(
                "clientStoreId" to clientId,
                "clientName" to (clients.firstOrNull { it.id == clientId }?.name ?: "No client"),
                "costTotal" to costTotal(lines),
            )
        },
        "session" to sessionJson(s),
    )

    private fun upload(r: RecordedRequest): JsonElement {
        val boundary = r.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: fail(400, "Multipart body required")
        var type = "application/octet-stream"
        var bytes: ByteArray? = null
        var productId: String? = null
        MultipartReader(r.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val disposition = part.headers["Content-Disposition"].orEmpty()
                when (Regex("\\bname=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)) {
                    "file" -> {
                        part.headers["Content-Type"]?.let { type = it }
                        bytes = part.body.readByteArray()
                    }
                    "productId" -> productId = part.body.readUtf8()
                }
            }
        }
        val name = UUID.randomUUID().toString()
        uploads += StubUpload(name, productId, type, bytes ?: fail(400, "file is required"))
        return obj("url" to "https://stock.inventory.example/uploads/$name")
    }

    // Response shapes: the field names of the app's DTOs in data/.

    private fun idName(id: String, name: String) = obj("id" to id, "name" to name)
    private fun idTitle(p: StubProduct) = obj("id" to p.id, "title" to p.title)
    private fun locationJson(l: StubLocation) = obj("id" to l.id, "name" to l.name, "isDefault" to l.isDefault)
    private fun supplierJson(s: StubSupplier, kind: String? = null) =
        obj(*listOfNotNull(kind?.let { "kind" to it }).toTypedArray(), "id" to s.id, "name" to s.name, "barcode" to s.barcode)

    private fun productJson(p: StubProduct) = obj(
        "kind" to "product", "id" to p.id, "title" to p.title, "barcode" to p.barcode, "qty" to p.qty,
        "costPrice" to p.costPrice, "sellingPrice" to p.sellingPrice, "bulkPrice" to p.bulkPrice, "imageUrl" to p.imageUrl,
        "supplier" to suppliers.firstOrNull { it.id == p.supplierId }?.let { idName(it.id, it.name) },
        "stockByLocation" to p.stock.map { (id, q) -> obj("locationId" to id, "locationName" to location(id).name, "quantity" to q) },
        "storagePlaces" to boxes.filter { p.id in it.contents }.map { b ->
            obj(
                "boxId" to b.id, "label" to b.label, "locationName" to b.locationId?.let { location(it).name },
                "zone" to b.zone, "aisle" to b.aisle, "shelf" to b.shelf, "quantity" to b.contents[p.id],
            )
        },
        "alternateCodes" to p.alternateCodes,
    )

    private fun sessionJson(s: StubSession) = obj(
        "id" to s.id, "supplierId" to s.supplierId, "status" to s.status,
        "invoiceReference" to s.invoiceReference, "invoiceTotal" to s.invoiceTotal?.let(::money),
        "amountPaid" to s.amountPaid?.let(::money), "bankReference" to s.bankReference,
        "retailMarkupPercent" to money(s.retailMarkupPercent), "bulkMarkupPercent" to money(s.bulkMarkupPercent),
        "reconciliationStatus" to s.reconciliationStatus, "supplier" to supplierJson(supplierOf(s)),
        "lines" to s.lines.map(::lineJson),
    )

    private fun lineJson(l: StubLine) = obj(
        "id" to l.id, "productId" to l.productId, "quantity" to l.quantity,
        "costPrice" to money(l.costPrice), "sellingPrice" to money(l.sellingPrice), "bulkPrice" to money(l.bulkPrice),
        "description" to l.description, "variantNotes" to l.variantNotes,
        "clientStore" to clients.firstOrNull { it.id == l.clientStoreId }?.let { idName(it.id, it.name) },
        "product" to idTitle(product(l.productId)),
        "locations" to l.locations.map {
            obj("locationId" to it.locationId, "quantity" to it.quantity, "location" to locationJson(location(it.locationId)))
        },
        "stockAppliedAt" to l.stockAppliedAt,
    )

    companion object {
        private const val CERTIFICATE_PROPERTY = "com.obsano.scanner.stub.certificate"

        // Kept in a system property too: Robolectric may load this class in more than one class
        // loader, and every copy must serve the one certificate the trust store holds.
        private val certificate: HeldCertificate by lazy {
            System.getProperty(CERTIFICATE_PROPERTY)?.let { HeldCertificate.decode(it) }
                ?: HeldCertificate.Builder()
                    .addSubjectAlternativeName("stock.inventory.example")
                    .addSubjectAlternativeName("stock.example")
                    .addSubjectAlternativeName("localhost")
                    .build()
                    .also {
                        System.setProperty(CERTIFICATE_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem())
                        writeTrustStore(it)
                    }
        }

        private fun writeTrustStore(cert: HeldCertificate) {
            val path = System.getProperty("javax.net.ssl.trustStore") ?: return
            val password = System.getProperty("javax.net.ssl.trustStorePassword").orEmpty().toCharArray()
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stock-stub", cert.certificate)
            }
            File(path).absoluteFile.apply { parentFile.mkdirs() }.outputStream().use { store.store(it, password) }
        }

        private fun obj(vararg fields: Pair<String, Any?>) = JsonObject(fields.associate { (k, v) -> k to json(v) })

        private fun json(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is Iterable<*> -> JsonArray(v.map(::json))
            else -> error("Not JSON: $v")
        }

        private fun money(x: Double) = String.format(Locale.ROOT, "%.2f", x)
        private fun newId(prefix: String) = "$prefix-${UUID.randomUUID().toString().take(8)}"
        private fun now() = Instant.now().toString()

        /** Fresh state from stubs/seed.json on https://127.0.0.1:443; start it before the app's first request. */
        fun start(): StockServer {
            val cert = certificate
            val seed = Json { ignoreUnknownKeys = true }
                .decodeFromString(StubSeed.serializer(), File("stubs/seed.json").readText())
            return StockServer(seed).apply {
                server.useHttps(HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false)
                server.start(InetAddress.getByName("127.0.0.1"), 443)
            }
        }
    }
}

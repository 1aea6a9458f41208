/*
 * Sends one product image to the backend as a multipart form POST authorised with a bearer token
 * and returns the URL taken from the JSON reply. The call runs synchronously on the caller's
 * thread. A non-success status becomes an IllegalStateException that carries the server's error
 * text.
 */
package com.obsano.scanner.network

import com.obsano.scanner.data.UploadUrlResponse
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

object UploadClient {
    private val json = Json { ignoreUnknownKeys = true }

    fun uploadProductImage(
        baseUrl: String,
        token: String,
        file: File,
        mimeType: String,
        productId: String? = null,
    ): String {
        // Appending a slash when it is missing lets the fixed relative path be concatenated
        // directly; a base ending in "app" becomes "app/api/mobile/upload/product-image".
        var base = baseUrl
        if (!base.endsWith("/")) base += "/"
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                file.name,
                file.asRequestBody(mimeType.toMediaType()),
            )
        // The productId form part is sent only when an id is given; otherwise the request carries
        // just the file.
        if (productId != null) {
            body.addFormDataPart("productId", productId)
        }
        val request = Request.Builder()
            .url("${base}api/mobile/upload/product-image")
            .header("Authorization", "Bearer $token")
            .post(body.build())
            .build()
        val client = OkHttpClient()
        // execute() blocks until the response arrives, and use closes the response even when
        // error() throws.
        client.newCall(request).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // A body whose error field is absent or null falls back to "Upload failed"; an
                // empty or non-JSON body makes decodeFromString throw its own exception instead.
                val msg = json.decodeFromString(ErrorBody.serializer(), text).error ?: "Upload failed"
                error(msg)
            }
            return json.decodeFromString(UploadUrlResponse.serializer(), text).url
        }
    }

    @Serializable
    private data class ErrorBody(val error: String? = null)
}

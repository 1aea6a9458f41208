/*
 * Builds the client for the server API. Each createApi call makes its own OkHttpClient. Its
 * interceptor adds a bearer Authorization header when tokenProvider returns a token and sends the
 * request unchanged when it returns null. All JSON bodies go through one shared kotlinx Json.
 */
package com.obsano.scanner.network

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object NetworkModule {
    /**
     * Response fields that the DTOs lack are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The token is asked for on every request, so one client follows sign-in and sign-out. */
    fun createApi(baseUrl: String, tokenProvider: () -> String?): MedleyApi {
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = tokenProvider()
                val request =
                    if (token == null) {
                        chain.request()
                    } else {
                        chain.request().newBuilder().header("Authorization", "Bearer $token").build()
                    }
                chain.proceed(request)
            }
            .build()
        // Retrofit requires a base URL ending in "/" to resolve the relative paths of MedleyApi.
        return Retrofit.Builder()
            .baseUrl(if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(MedleyApi::class.java)
    }
}

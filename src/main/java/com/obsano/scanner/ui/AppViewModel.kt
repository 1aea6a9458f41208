/*
 * Holds the app's session state: an access token that TokenStore persists and that is mirrored in
 * an in-memory AtomicReference, the API client that reads that token on each request, and the
 * status of the app version check. At construction the stored token is loaded synchronously, and a
 * coroutine then keeps the cache in step with the store's flow. Login uses a separate client that
 * sends no token, writes the returned token to both cache and store, and then starts a version
 * check. Logout clears both.
 */
package com.obsano.scanner.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.obsano.scanner.data.LoginRequest
import com.obsano.scanner.data.TokenStore
import com.obsano.scanner.network.MedleyApi
import com.obsano.scanner.network.NetworkModule
import com.obsano.scanner.update.AppUpdateChecker
import com.obsano.scanner.update.AppVersionStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import retrofit2.HttpException
import java.util.concurrent.atomic.AtomicReference

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val tokenStore = TokenStore(application)
    /** Kept in sync with the stored token so requests can read it synchronously. */
    private val tokenHolder = AtomicReference<String?>(null)

    /**
     * Collection starts at construction, so accessToken reads null until the store's flow first
     * emits.
     */
    val accessToken: StateFlow<String?> = tokenStore.tokenFlow.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        null
    )

    private val _versionStatus = MutableStateFlow<AppVersionStatus>(AppVersionStatus.Checking)
    val versionStatus: StateFlow<AppVersionStatus> = _versionStatus.asStateFlow()

    init {
        // Blocks the constructing thread so that the cache holds any saved token before the first
        // request asks for it.
        runBlocking {
            tokenStore.readTokenOnce()?.let { tokenHolder.set(it) }
        }
        viewModelScope.launch {
            tokenStore.tokenFlow.collect { tokenHolder.set(it) }
        }
    }

    /**
     * Built on first use. Every request it sends gets its token through tokenForRequest.
     */
    private val medleyApi: MedleyApi by lazy {
        NetworkModule.createApi("https://stock.inventory.example") { tokenForRequest() }
    }

    fun api(): MedleyApi = medleyApi

    fun checkAppVersion() {
        viewModelScope.launch {
            _versionStatus.value = AppVersionStatus.Checking
            // Checking is set first so that observers see a pending state again when the check is
            // repeated.
            _versionStatus.value = AppUpdateChecker.check(medleyApi)
        }
    }

    private fun tokenForRequest(): String? {
        // Prefer in-memory cache (updated on login / init / token flow) and fall back
        // to a blocking read of the store only when the cache is empty.
        tokenHolder.get()?.let { return it }
        // Blocks the calling thread. This is reached only while the cache is empty, such as before
        // login or after logout.
        return runBlocking {
            tokenStore.readTokenOnce()?.also { tokenHolder.set(it) }
        }
    }

    suspend fun ensureTokenLoaded(): String? {
        // Suspending counterpart of tokenForRequest. A null from the store leaves the cache
        // unchanged.
        tokenHolder.get()?.let { return it }
        val stored = tokenStore.readTokenOnce()
        if (stored != null) tokenHolder.set(stored)
        return stored
    }

    fun login(email: String, password: String, onError: (String) -> Unit, onSuccess: () -> Unit) {
        viewModelScope.launch {
            try {
                // This client's token supplier returns null, so the login call never carries a
                // stale token.
                val loginApi = NetworkModule.createApi("https://stock.inventory.example") { null }
                val res = loginApi.login(LoginRequest(email.trim(), password))
                // The cache is set before the store write so that requests made right after login
                // already carry the new token.
                tokenHolder.set(res.accessToken)
                tokenStore.setToken(res.accessToken)
                checkAppVersion()
                onSuccess()
            } catch (e: Exception) {
                val msg = when (e) {
                    is HttpException -> {
                        val body = e.response()?.errorBody()?.string().orEmpty()
                        if (body.isNotBlank() && body.contains("\"error\"")) {
                            val err = try {
                                // For a body of {"error":"bad"} this yields bad. A non-string
                                // value keeps its JSON text, and malformed JSON falls back to the
                                // HTTP code.
                                Json.parseToJsonElement(body).jsonObject["error"]?.toString()?.trim('"')
                            } catch (_: Exception) { null }
                            err ?: "HTTP ${e.code()}"
                        } else "HTTP ${e.code()}"
                    }
                    else -> e.message ?: "Login failed"
                }
                onError(msg)
            }
        }
    }

    fun logout(onDone: () -> Unit) {
        viewModelScope.launch {
            // The cache is cleared first so that requests stop carrying the token before the store
            // write completes.
            tokenHolder.set(null)
            tokenStore.setToken(null)
            onDone()
        }
    }
}

/*
 * Keeps the access token in a private preferences file and mirrors it in a StateFlow. The flow
 * starts from the stored value, and readTokenOnce returns the in-memory copy. setToken writes to
 * disk first and updates the flow afterwards, so observers see a token only once it is stored.
 */
package com.obsano.scanner.data

import android.app.Application
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

/** The access token, kept in the app's preferences so a restart finds it; null means signed out. */
class TokenStore(application: Application) {
    private val prefs = application.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val token = MutableStateFlow(prefs.getString(TOKEN, null))

    val tokenFlow: Flow<String?> = token

    suspend fun readTokenOnce(): String? = token.value

    suspend fun setToken(value: String?) {
        // A null value removes the key.
        withContext(Dispatchers.IO) { prefs.edit().putString(TOKEN, value).commit() }
        token.value = value
    }

    private companion object {
        const val TOKEN = "access_token"
    }
}

/*
 * Holds the latest lookup result and a code waiting to be registered, each in a private
 * MutableStateFlow exposed read-only as a StateFlow, so only these setters change them.
 */
package com.obsano.scanner.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.obsano.scanner.data.LookupResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScannerViewModel(application: Application) : AndroidViewModel(application) {

    private val _lookup = MutableStateFlow<LookupResult?>(null)
    val lookup: StateFlow<LookupResult?> = _lookup.asStateFlow()

    private val _pendingRegisterCode = MutableStateFlow<String?>(null)
    val pendingRegisterCode: StateFlow<String?> = _pendingRegisterCode.asStateFlow()

    fun setLookup(result: LookupResult) {
        _lookup.value = result
    }

    fun clearLookup() {
        _lookup.value = null
    }

    /**
     * Passing null clears the pending code.
     */
    fun setPendingRegisterCode(code: String?) {
        _pendingRegisterCode.value = code
    }

}

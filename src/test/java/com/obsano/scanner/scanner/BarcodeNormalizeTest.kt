/*
 * Checks that normalizeScannedCode strips control characters, folds compatibility forms, and
 * collapses and trims spaces.
 */
package com.obsano.scanner.scanner

import org.junit.Assert.assertEquals
import org.junit.Test

class BarcodeNormalizeTest {
    @Test
    fun compatibilityFormsControlCharactersAndSpacesAreCleaned() {
        assertEquals("6001 23", BarcodeNormalize.normalizeScannedCode("\u001d\uff16\uff10\uff10\uff11\u00a0\u00a0 2\u200b3\ufeff\u001e "))
    }
}

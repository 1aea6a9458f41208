package com.obsano.scanner.scanner

import java.text.Normalizer

/**
 * Normalizes decoded barcode text: removes invisible characters and collapses whitespace.
 */
object BarcodeNormalize {
    fun normalizeScannedCode(raw: String): String {
        // NFKC collapses many compatibility forms into ASCII digits
        var s = Normalizer.normalize(raw, Normalizer.Form.NFKC)
        // Strip common scanner control / invisible junk
        s = s
            .replace("\u001d", "") // group sep
            .replace("\u001e", "") // record sep
            .replace("\u200b", "") // zero-width space
            .replace("\ufeff", "") // BOM / ZWNBSP
            .replace("\u00a0", " ") // NBSP → space, then collapse if any
        s = s.trim()
        s = Regex("\\s+").replace(s, " ")
        return s
    }
}

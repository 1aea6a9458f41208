package com.obsano.scanner.data

import kotlinx.serialization.Serializable

// ── Upload URL ────────────────────────────────────────────────────────────

@Serializable
data class UploadUrlResponse(val url: String)

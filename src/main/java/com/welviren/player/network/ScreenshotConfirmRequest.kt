package com.welviren.player.network

// ─── Screenshots ──────────────────────────────────────────────

data class ScreenshotConfirmRequest(
    val s3Key: String,
    val resolution: String?,
    val fileSizeBytes: Int?
)

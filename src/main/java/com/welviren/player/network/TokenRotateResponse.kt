package com.welviren.player.network

// ── Device responses ──────────────────────────────────────────────

data class TokenRotateResponse(
    val token: String,
    val expiresIn: Int? = null,
    val expiresInSeconds: Int? = null,
)

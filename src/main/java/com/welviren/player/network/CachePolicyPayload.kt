package com.welviren.player.network

/**
 * Cache policy: which media to keep in cache per tier.
 */
data class CachePolicyPayload(
    val active: List<String>? = null,
    val next: List<String>? = null,
    val pinned: List<String>? = null
)

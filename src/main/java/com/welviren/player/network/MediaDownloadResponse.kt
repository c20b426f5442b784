/*
 * Pairs a required url with an optional expiresAt that defaults to null.
 */
package com.welviren.player.network

data class MediaDownloadResponse(
    val url: String,
    val expiresAt: Long? = null
)

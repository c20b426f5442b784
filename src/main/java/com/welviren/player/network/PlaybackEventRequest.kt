/*
 * Playback event report; item name and event type have no defaults.
 */
package com.welviren.player.network

data class PlaybackEventRequest(
    val itemName: String?,
    val itemPosition: Int? = null,
    val eventType: String?,
    val delayMs: Int? = null,
    val cause: String? = null,
)

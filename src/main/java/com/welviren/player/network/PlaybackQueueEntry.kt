/*
 * Queue entry linking a campaign to a playlist, with optional priority and window end.
 */
package com.welviren.player.network

data class PlaybackQueueEntry(
    val campaignId: String,
    val playlistId: String,
    val priority: Int? = null,
    val windowEndsAt: Long? = null,
)

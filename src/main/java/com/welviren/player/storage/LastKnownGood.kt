/*
 * Snapshot of a playlist manifest with its campaign, version, start epoch, optional window end and
 * save time, stored whole as JSON.
 */
package com.welviren.player.storage

import com.welviren.player.network.PlaylistManifest

data class LastKnownGood(
    val campaignId: String,
    val playlistId: String,
    val version: Int,
    val startEpoch: Long,
    val windowEndsAt: Long? = null,
    val manifest: PlaylistManifest,
    val savedAt: Long,
)

/*
 * Holds one campaign update: campaign, playlist, version and start epoch, plus optional LAN sync
 * timings, ICE servers and a sync key.
 */
package com.welviren.player.network

/**
 * Only the first four fields are required; the rest default to null, and lanSyncEnabled defaults
 * to false.
 */
data class CampaignUpdatePayload(
    val campaignId: String,
    val playlistId: String,
    val version: Int,
    val startEpoch: Long,
    val totalDuration: Int? = null,
    val locationId: String? = null,
    val lanSyncEnabled: Boolean = false,
    val lanSyncTickIntervalMs: Long? = null,
    val lanSyncNudgeThresholdMs: Long? = null,
    val lanSyncSeekThresholdMs: Long? = null,
    val lanSyncLeaderTimeoutMs: Long? = null,
    val iceServers: List<IceServerConfig>? = null,
    val lanSyncKey: String? = null,
    val serverTimeUtc: Long? = null,
    val windowEndsAt: Long? = null,
)

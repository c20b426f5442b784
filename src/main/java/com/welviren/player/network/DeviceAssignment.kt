/*
 * Holds one immutable assignment record for a device: the current campaign and playlist version,
 * LAN sync settings, schedule and timing values, and an optional playback queue.
 */
package com.welviren.player.network

/**
 * Only the first five properties plus locationId and orientation must be passed; the rest default
 * to null. Being a data class, two assignments with identical values compare equal, and copy() can
 * derive a changed one.
 */
data class DeviceAssignment(
    val currentCampaignId: String,
    val currentPlaylistVersion: Int,
    val playlistId: String,
    val locationId: String?,
    val lanSyncEnabled: Boolean,
    val startEpoch: Long? = null,
    val orientation: String?,
    val lanSyncTickIntervalMs: Long? = null,
    val lanSyncNudgeThresholdMs: Long? = null,
    val lanSyncSeekThresholdMs: Long? = null,
    val lanSyncLeaderTimeoutMs: Long? = null,
    val iceServers: List<IceServerConfig>? = null,
    val schedule: CampaignSchedulePayload? = null,
    val windowEndsAt: Long? = null,
    val nextTransitionAt: Long? = null,
    val manifestVersion: Int? = null,
    val lanSyncKey: String? = null,
    val leaderScore: Int? = null,
    val lanSyncMembers: List<LanSyncMember>? = null,
    val lanSyncStartPolicy: String? = null,
    val playbackQueue: List<PlaybackQueueEntry>? = null
)

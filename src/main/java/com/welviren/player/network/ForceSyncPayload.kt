package com.welviren.player.network

/**
 * Payload de FORCE_SYNC.
 */
data class ForceSyncPayload(
    val playlistVersion: Int,
    val startEpoch: Long,
    val commandId: String? = null,
    val locationId: String? = null,
    val lanSyncEnabled: Boolean = false,
    val lanSyncTickIntervalMs: Long? = null,
    val lanSyncNudgeThresholdMs: Long? = null,
    val lanSyncSeekThresholdMs: Long? = null,
    val lanSyncLeaderTimeoutMs: Long? = null,
    val iceServers: List<IceServerConfig>? = null,
    val serverTimeUtc: Long? = null
)

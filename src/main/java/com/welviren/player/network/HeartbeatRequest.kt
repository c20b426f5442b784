/*
 * Bundles the values of one status report; the last three fields default to null, so callers can
 * leave out the version and capability details.
 */
package com.welviren.player.network

data class HeartbeatRequest(
    val playlistVersion: Int,
    val status: String,
    val uptimeSeconds: Long,
    val ipAddress: String?,
    val storageFreeGb: Double?,
    val lanSyncRole: String?,
    val lanSyncDriftMs: Long?,
    val playerVersion: String? = null,
    val engineVersion: String? = null,
    val capabilities: Map<String, Any>? = null
)

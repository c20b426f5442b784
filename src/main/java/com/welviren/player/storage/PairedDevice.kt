package com.welviren.player.storage

/**
 * The stored pairing session; DeviceSessionStore keeps it as JSON.
 */
data class PairedDevice(
    val deviceId: String,
    val organisationId: String,
    val deviceJwt: String,
    val deviceName: String,
    val pairedAt: Long,
    val tokenExpiresAt: Long,
    val playlistVersion: Int = 0,
)

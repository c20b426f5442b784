/*
 * Holds one location's playback sync settings: tick rate, drift thresholds, leader timeout, ICE
 * servers, optional LAN key, leader score and peers.
 */
package com.welviren.player.sync

data class SyncConfig(
    val locationId: String,
    val tickIntervalMs: Long = 16L,     // ~60Hz
    val nudgeThresholdMs: Long = 80L,
    val seekThresholdMs: Long = 500L,
    val leaderTimeoutMs: Long = 48L,
    val iceServers: List<String> = listOf("stun:stun.l.google.com:19302"),
    val lanSyncKey: String? = null,
    val leaderScore: Int = 80,
    val members: List<SyncPeer> = emptyList()
)

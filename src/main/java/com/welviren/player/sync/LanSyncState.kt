package com.welviren.player.sync

/**
 * This device's LAN sync role ("none", "leader", "follower") and its last measured drift.
 */
data class LanSyncState(
    val role: String,
    val driftMs: Long,
)

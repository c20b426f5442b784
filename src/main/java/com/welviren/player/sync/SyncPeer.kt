/*
 * One sync member device, with a leader score defaulting to 80.
 */
package com.welviren.player.sync

data class SyncPeer(
    val deviceId: String,
    val name: String,
    val leaderScore: Int = 80
)

/*
 * Only deviceId is required; name and leaderScore default to null when left out.
 */
package com.welviren.player.network

data class LanSyncMember(
    val deviceId: String,
    val name: String? = null,
    val leaderScore: Int? = null
)

/*
 * Only eventType is required; role and driftMs default to null when left out.
 */
package com.welviren.player.network

data class LanSyncEventRequest(
    val eventType: String,
    val role: String? = null,
    val driftMs: Int? = null
)

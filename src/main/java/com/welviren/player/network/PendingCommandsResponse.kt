/*
 * Response wrapper for pending commands; items may be null.
 */
package com.welviren.player.network

data class PendingCommandsResponse(
    val items: List<PendingCommand>? = null,
)

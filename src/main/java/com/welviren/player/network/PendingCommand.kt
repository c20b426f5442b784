/*
 * One queued command; its type, socket event and payload may be absent.
 */
package com.welviren.player.network

data class PendingCommand(
    val id: String,
    val commandType: String? = null,
    val socketEvent: String? = null,
    val payload: Map<String, Any>? = null,
)

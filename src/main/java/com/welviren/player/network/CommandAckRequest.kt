/*
 * Carries a single status string for a command acknowledgement, with no other fields.
 */
package com.welviren.player.network

data class CommandAckRequest(val status: String)

/*
 * Pairing poll reply: a status with optional device, token and expiry fields.
 */
package com.welviren.player.network

data class PairingStatusResponse(
    val status: String,
    val device: DeviceResponse? = null,
    val token: String? = null,
    val expiresInSeconds: Int? = null,
    val expiresIn: Int? = null,
)

/*
 * Holds a device registration reply; every field is nullable and defaults to null when absent.
 */
package com.welviren.player.network

data class RegisterDeviceResponse(
    val status: String? = null,
    val device: DeviceResponse? = null,
    val token: String? = null,
    val expiresInSeconds: Int? = null,
    val expiresIn: Int? = null
)

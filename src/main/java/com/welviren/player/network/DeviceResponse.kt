/*
 * Carries required id, name and organisation id; location and orientation default to null.
 */
package com.welviren.player.network

data class DeviceResponse(
    val id: String,
    val name: String,
    val organisationId: String,
    val locationId: String? = null,
    val orientation: String? = null
)

package com.welviren.player.network

// ─── Registration ─────────────────────────────────────────────

data class RegisterDeviceRequest(
    val pairingCode: String? = null,
    val deviceId: String? = null,
    val hostname: String,
    val os: String? = null,
    val osVersion: String? = null,
    val cpu: String? = null,          // CPU model
    val ramGb: Int? = null,           // RAM amount
    val storageGb: Double? = null,
    val storageFreeGb: Double? = null,
    val screenResolution: String? = null,
    val playerVersion: String? = null,
    val serialNumber: String? = null,
    val macAddress: String? = null,
    val ipAddress: String? = null,
    val orientation: String? = null,
    val capabilities: Map<String, Boolean>? = mapOf(
        "video" to true,
        "image" to true,
        "lanSync" to true,
        "videoH264" to true
    )
)

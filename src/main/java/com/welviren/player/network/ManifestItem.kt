/*
 * downloadPath is the only optional field, defaulting to null; every other value, including both
 * size fields, must be supplied.
 */
package com.welviren.player.network

data class ManifestItem(
    val id: String,
    val name: String,
    val type: String,
    val duration: Int,
    val cdnUrl: String,
    val downloadPath: String? = null,
    val fileSizeBytes: Long,
    val fileSizeMb: Double
)

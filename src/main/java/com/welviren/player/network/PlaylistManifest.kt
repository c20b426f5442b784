package com.welviren.player.network

// ─── Playlist Manifest ───────────────────────────────────────

data class PlaylistManifest(
    val playlistId: String,
    val totalDuration: Int,
    val items: List<ManifestItem>
)

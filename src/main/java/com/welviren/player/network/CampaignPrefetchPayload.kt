/*
 * Names a campaign and playlist to prefetch, with optional eligibility time and media to retain.
 */
package com.welviren.player.network

data class CampaignPrefetchPayload(
    val campaignId: String,
    val playlistId: String,
    val nextEligibleAt: Long? = null,
    val retainMediaIds: List<String>? = null
)

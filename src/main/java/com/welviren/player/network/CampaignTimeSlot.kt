package com.welviren.player.network

/**
 * One daily slot of a campaign schedule; start and end stay raw strings.
 */
data class CampaignTimeSlot(
    val start: String? = null,
    val end: String? = null,
)

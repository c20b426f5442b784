/*
 * Describes when a campaign runs; only runIndefinitely is non-null, and it defaults to false.
 */
package com.welviren.player.network

data class CampaignSchedulePayload(
    val timezone: String? = null,
    val startAt: String? = null,
    val endAt: String? = null,
    val runIndefinitely: Boolean = false,
    val days: List<String>? = null,
    val slots: List<CampaignTimeSlot>? = null
)

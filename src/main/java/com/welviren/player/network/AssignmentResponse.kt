/*
 * Carries the device's assignment, which may be null, with server time, upcoming times, media to
 * retain, cache tiers and a prefetch. Every other field defaults to null.
 */
package com.welviren.player.network

data class AssignmentResponse(
    val assignment: DeviceAssignment?,
    val desiredStateVersion: String? = null,
    val serverTimeUtc: Long? = null,
    val serverTimeIso: String? = null,
    val timezone: String? = null,
    val nextEligibleAt: Long? = null,
    val nextTransitionAt: Long? = null,
    val retainMediaIds: List<String>? = null,
    val cachePolicy: CachePolicyPayload? = null,
    val prefetch: CampaignPrefetchPayload? = null
)

/*
 * Carries a screenshot upload URL and an s3Key, the field ScreenshotConfirmRequest also takes.
 */
package com.welviren.player.network

data class ScreenshotUploadUrlResponse(
    val uploadUrl: String,
    val s3Key: String
)

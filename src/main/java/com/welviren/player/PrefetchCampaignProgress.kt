package com.welviren.player

import org.json.JSONObject

/**
 * Builds the same progress callback as loadCampaignProgress. When content is not cached, each call
 * runs updateLoadingProgress in the page from the UI thread.
 */
fun prefetchCampaignProgress(
        alreadyCached: Boolean,
        activity: MainActivity
): ((Int, Int, String) -> Unit) {
    return { current, total, title ->
        // 已缓存时不显示进度
        if (!alreadyCached) {
            activity.runOnUiThread {
                // A destroyed or finishing activity gets no script call.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    val script =
                            "updateLoadingProgress($current, $total, ${JSONObject.quote(title)})"
                    activity.evaluateJs(script)
                }
            }
        }
    }
}

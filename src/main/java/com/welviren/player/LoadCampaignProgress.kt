/*
 * Builds a progress callback that, unless content is already cached, calls
 * updateLoadingProgress(current, total, title) in the page from the UI thread.
 */
package com.welviren.player

import org.json.JSONObject

fun loadCampaignProgress(
        alreadyCached: Boolean,
        activity: MainActivity
): ((Int, Int, String) -> Unit) {
    return { current, total, title ->
        if (!alreadyCached) {
            activity.runOnUiThread {
                if (!activity.isDestroyed && !activity.isFinishing) {
                    val script =
                            "updateLoadingProgress($current, $total, ${JSONObject.quote(title)})"
                    activity.evaluateJs(script)
                }
            }
        }
    }
}

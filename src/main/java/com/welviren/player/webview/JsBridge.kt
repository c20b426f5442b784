/*
 * Connects the WebView player page to native code in both directions. Page scripts call the
 * @JavascriptInterface methods to look up cached media, report playback events on an IO coroutine,
 * store the latest position, or pass boundaries to MainActivity. bindEngineCallbacks goes the
 * other way: it points PlaybackEngine's hooks at JS calls that run on the UI thread. The cached
 * position is written by page calls and read by the engine's position provider.
 */
package com.welviren.player.webview

import android.util.Log
import android.webkit.JavascriptInterface

import com.welviren.player.MainActivity
import com.welviren.player.network.NetworkModule
import com.welviren.player.network.PlaybackEventRequest
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.storage.MediaCacheManager
import com.welviren.player.sync.ServerClock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import org.json.JSONObject

class JsBridge(private val activity: MainActivity) {

    // Position cache — updated by onPositionUpdate() from JS.
    @Volatile var cachedPlaybackPositionMs: Long = 0

    /**
     * SupervisorJob keeps one failed report from cancelling the other reports running in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JavascriptInterface
    fun getLocalFilePath(mediaId: String?): String {
        // Null or blank ids return an empty string without querying the cache.
        if (mediaId.isNullOrBlank()) return ""
        return MediaCacheManager.getLocalPath(mediaId)
    }

    @JavascriptInterface
    fun getMediaUrl(mediaId: String?): String {
        if (mediaId.isNullOrBlank()) return ""
        val path = MediaCacheManager.getLocalPath(mediaId)
        // A URL is returned only when getLocalPath gives a non-blank path; otherwise the result is
        // empty.
        return if (path.isNotBlank()) MediaCacheManager.mediaUrl(mediaId) else ""
    }

    @JavascriptInterface
    fun onPlaybackEvent(eventJson: String) {
        // Parsing and the network call run off the bridge thread, so the JS caller returns at
        // once.
        scope.launch {
            try {
                val event = JSONObject(eventJson)
                // With no paired device, the event is dropped without a log line.
                val device = activity.pairedDevice ?: return@launch
                // Missing numbers default to -1 and become null, while 0 is kept, so itemIndex 0
                // is sent as position 0; blank strings become null.
                NetworkModule.api.reportPlaybackEvent(
                    device.deviceId,
                    PlaybackEventRequest(
                        itemName = event.optString("itemName").ifBlank { null },
                        itemPosition = event.optInt("itemIndex", -1).let { if (it >= 0) it else null },
                        eventType = event.optString("type").ifBlank { null },
                        delayMs = event.optInt("delayMs", -1).let { if (it >= 0) it else null },
                        cause = event.optString("cause").ifBlank { null }
                    )
                )
            } catch (e: Exception) {
                // Bad JSON and network errors end up here; the event is not retried.
                Log.w("JsBridge", "Failed to report playback event: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun onScheduleBoundary() {
        activity.onPlayerScheduleBoundary()
    }

    @JavascriptInterface
    fun onPositionUpdate(positionMs: Long) {
        // The field is volatile so the engine's positionProvider, running on another thread, sees
        // this write.
        cachedPlaybackPositionMs = positionMs
    }

    @JavascriptInterface
    fun onLoopBoundary(startEpochMs: Long) {
        activity.onPlayerLoopBoundary(startEpochMs)
    }

    @JavascriptInterface
    fun onPreloadComplete(itemId: String) {
        // Preload signal from JS — only logged.
        Log.d("JsBridge", "Preload complete: $itemId")
    }

    // ── Playback control methods ──

    /**
     * Return the current playback state as a JSON string.
     */
    @JavascriptInterface
    fun getPlaybackState(): String {
        return activity.getPlaybackStateJson()
    }

    /**
     * Seek to a specific position in the active media player.
     */
    @JavascriptInterface
    fun seekTo(positionMs: Long) {
        // WebView calls must run on the UI thread, but JS interface calls arrive on a background
        // thread.
        activity.runOnUiThread {
            activity.evaluateJs("window.playerSeekTo($positionMs)")
        }
    }

    /**
     * Adjust the playback rate of the active media player.
     */
    @JavascriptInterface
    fun setPlaybackRate(rate: Double) {
        activity.runOnUiThread {
            activity.evaluateJs("window.playerSetRate($rate)")
        }
    }

    // ── Wire up PlaybackEngine callbacks ──

    fun bindEngineCallbacks() {
        // A cached value of 0 or less, as before the first update, falls back to the activity's
        // own position.
        PlaybackEngine.positionProvider = {
            cachedPlaybackPositionMs.takeIf { it > 0 } ?: activity.getPlaybackPositionMs()
        }
        PlaybackEngine.seekHandler = { positionMs ->
            activity.runOnUiThread {
                activity.evaluateJs("window.playerSeekTo($positionMs)")
            }
        }
        PlaybackEngine.rateHandler = { rate ->
            activity.runOnUiThread {
                activity.evaluateJs("window.playerSetRate($rate)")
            }
        }
        // The leader time is read before the UI-thread hop and goes out with position 0 and phase
        // 'LOOP'.
        PlaybackEngine.loopRestartHandler = { startEpochMs ->
            val leaderTime = ServerClock.nowUtc()
            activity.runOnUiThread {
                activity.evaluateJs("window.onLanSyncTick($leaderTime,0,'LOOP',$startEpochMs)")
            }
        }
        PlaybackEngine.lanTickHandler = { leaderTs, localPos, phase, startEpochMs ->
            // Strip quotes so the phase can't break out of the JS string literal.
            val safePhase = phase.replace("'", "")
            activity.runOnUiThread {
                // Numbers go in unquoted and only the phase is a string, e.g.
                // window.onLanSyncTick(1000,250,'PLAY',900).
                activity.evaluateJs("window.onLanSyncTick($leaderTs,$localPos,'$safePhase',$startEpochMs)")
            }
        }
    }
}

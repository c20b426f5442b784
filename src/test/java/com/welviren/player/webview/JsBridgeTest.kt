/*
 * Tests JsBridge, the object the page sees as window.Native, and the scripts that PlaybackEngine
 * sends to the page. setUp resets the player, serves campaign c-1 and its assignment through
 * PairedPlayer, starts the player and takes the bridge from the shadowed WebView. RecordingWebView
 * records each evaluated script and returns the canned answers placed in its map.
 */
package com.welviren.player.webview

import android.webkit.WebView
import com.welviren.player.PairedPlayer
import com.welviren.player.R
import com.welviren.player.RecordingWebView
import com.welviren.player.TestServer
import com.welviren.player.network.SocketManager
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.resetPlayer
import com.welviren.player.waitFor
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class JsBridgeTest {
    private val server = TestServer()
    private val eventRoute = "POST /api/devices/dev-1/playback-event"
    private lateinit var bridge: JsBridge

    @Before
    fun setUp() {
        resetPlayer()
        server.json("GET /api/devices/me/assignment", """{"assignment":${PairedPlayer.assignment("c-1")}}""")
        server.json(eventRoute, "{}")
        PairedPlayer.serveCampaign(server, "c-1")
        val activity = PairedPlayer.start("c-1")
        // The page's window.Native, as MainActivity registered it.
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webView)).getJavascriptInterface("Native") as JsBridge
    }

    @After
    fun tearDown() {
        SocketManager.disconnect()
        server.close()
    }

    @Test
    fun pageCallsReportEventsGiveMediaUrlsAndResync() {
        bridge.onPlaybackEvent("""{"itemName":"a.jpg","itemIndex":0,"type":"ITEM_START","delayMs":15,"cause":"loop"}""")
        // A blank name, index -1, a negative delay and an empty cause must each be sent as JSON
        // null.
        bridge.onPlaybackEvent("""{"itemName":" ","itemIndex":-1,"type":"ITEM_ERROR","delayMs":-5,"cause":""}""")
        waitFor("both events") { server.received(eventRoute).size == 2 }
        // Keyed by eventType, so the checks don't depend on the order in which the two posts
        // arrived.
        val events = server.received(eventRoute).map { JSONObject(it.body.readUtf8()) }.associateBy { it.getString("eventType") }
        val start = events.getValue("ITEM_START")
        assertEquals(listOf("a.jpg", 0, 15, "loop"), listOf("itemName", "itemPosition", "delayMs", "cause").map(start::get))
        val error = events.getValue("ITEM_ERROR")
        assertTrue(error.toString(), listOf("itemName", "itemPosition", "delayMs", "cause").all(error::isNull))

        // The URL given for a cached item can be fetched directly and returns the cached body; an
        // unknown id gives an empty string.
        assertEquals("img", URL(bridge.getMediaUrl("m-c-1")).readText())
        assertEquals("", bridge.getMediaUrl("m-unknown"))

        // The page asks from its own thread; the state comes back from the page's script.
        RecordingWebView.answers["getPlaybackState()"] = "\"{\\\"status\\\":\\\"playing\\\"}\""
        // Set from another thread, hence an AtomicReference.
        val state = AtomicReference<String>()
        thread { state.set(bridge.getPlaybackState()) }
        waitFor("the playback state") { state.get() != null }
        assertEquals("""{"status":"playing"}""", state.get())

        bridge.onScheduleBoundary()
        // The schedule boundary makes the player re-sync, so campaign c-1 becomes ready a second
        // time.
        waitFor("the re-synced campaign") { PairedPlayer.readyCount("c-1") == 2 }
    }

    @Test
    fun engineSeekRateAndLanTicksBecomePageScripts() {
        PlaybackEngine.seekTo(1234)
        PlaybackEngine.setPlaybackRate(1.05)
        // The kind "TI'CK" reaches the page as 'TICK': the quote is removed before the kind is
        // placed in a single-quoted JavaScript string.
        PlaybackEngine.onLanTick(10, 20, "TI'CK", 30)
        assertEquals(
            listOf("window.playerSeekTo(1234)", "window.playerSetRate(1.05)", "window.onLanSyncTick(10,20,'TICK',30)"),
            RecordingWebView.scripts.takeLast(3),
        )
    }
}

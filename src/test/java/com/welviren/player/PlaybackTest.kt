/*
 * Drives MainActivity against a test server that hands out an assignment with an ETag, a two-item
 * manifest and the media bytes, and checks what reaches the page through RecordingWebView. The
 * first test follows the path from assignment to manifest to downloaded files, then to a single
 * onCampaignReady script, the saved last-known-good and the requested orientation. The second
 * checks that a later poll sends the ETag back and gets 304, and that the manifest is not fetched
 * again and the page is not handed the campaign again. The third checks the loaders shown when no
 * campaign is assigned, with and without a next eligible time.
 */
package com.welviren.player

import android.content.pm.ActivityInfo
import android.webkit.WebView
import com.welviren.player.network.DeviceClient
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storage.MediaCacheManager
import com.welviren.player.sync.LanSyncManager
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PlaybackTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Distinct sizes and byte patterns, so a swapped or truncated download fails the byte-for-byte
     * comparison.
     */
    private val image = ByteArray(3000) { it.toByte() }
    private val video = ByteArray(5000) { (it * 7).toByte() }
    private val startEpoch = 1_700_000_000_000L
    private val ready = "window.onCampaignReady("

    @Before
    fun setUp() {
        RecordingWebView.scripts.clear()
        LanSyncManager.disable()
        storeSession()
        // An empty command list, so every command poll gets an answer; the 304 test counts these
        // requests to tell when a later poll has run.
        server.json("GET /api/devices/me/commands", """{"items":[]}""")
    }

    @After
    fun tearDown() = server.close()

    private fun serveCampaign() {
        val assignment = """{"assignment":{"currentCampaignId":"camp-1","currentPlaylistVersion":3,"playlistId":"pl-1",
            "locationId":null,"lanSyncEnabled":false,"startEpoch":$startEpoch,"orientation":"portrait"}}"""
        server.on("GET /api/devices/me/assignment") {
            // Answers 304 only when the request returns the ETag this route handed out, so the
            // first fetch gets the body and later fetches need the stored ETag.
            if (it.getHeader("If-None-Match") == "\"a1\"") MockResponse().setResponseCode(304)
            else MockResponse().setHeader("ETag", "\"a1\"").setBody(assignment)
        }
        // fileSizeBytes is the real array size, so each item's entry matches the bytes its storage
        // route serves.
        fun item(id: String, type: String, file: String, size: Int) = """{"id":"$id","name":"$id","type":"$type",
            "duration":10,"cdnUrl":"${server.url("/api/storage/$file")}","fileSizeBytes":$size,"fileSizeMb":0.01}"""
        server.json("GET /api/playlists/pl-1/manifest", """{"playlistId":"pl-1","totalDuration":20,"items":[
            ${item("img-1", "image", "a.jpg", image.size)},${item("vid-1", "video", "b.mp4", video.size)}]}""")
        server.on("GET /api/storage/a.jpg") { MockResponse().setBody(Buffer().write(image)) }
        server.on("GET /api/storage/b.mp4") { MockResponse().setBody(Buffer().write(video)) }
    }

    private fun startPlayer(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the restored session") { activity.pairedDevice != null }
        val web = activity.findViewById<WebView>(R.id.webView)
        shadowOf(web).webViewClient.onPageFinished(web, MediaCacheManager.playerPageUrl())
        return activity
    }

    private fun readyScripts() = RecordingWebView.scripts.filter { ready in it }

    @Test
    fun assignedCampaignIsCachedHandedToThePageAndSavedAsLastKnownGood() {
        serveCampaign()
        val activity = startPlayer()
        waitFor("the campaign on the page") { readyScripts().isNotEmpty() }
        val script = readyScripts().single()
        // ", true);" closes the call, and the JSON between the prefix and it is parsed as the
        // campaign.
        assertTrue(script, script.contains(", true);"))
        val campaign = JSONObject(script.substringAfter(ready).substringBeforeLast(", true);"))
        assertEquals("camp-1", campaign.getString("campaignId"))
        assertEquals(startEpoch, campaign.getLong("startEpoch"))
        val items = campaign.getJSONArray("items")
        assertEquals(listOf("img-1", "vid-1"), (0 until items.length()).map { items.getJSONObject(it).getString("id") })
        // Cached files are named by item id with an extension for the item type, not by the
        // storage names a.jpg and b.mp4.
        assertArrayEquals(image, File(app.filesDir, "media/img-1.jpg").readBytes())
        assertArrayEquals(video, File(app.filesDir, "media/vid-1.mp4").readBytes())
        val saved = DeviceSessionStore.loadLastKnownGood(app)!!
        assertEquals("camp-1", saved.campaignId)
        assertEquals(listOf("img-1", "vid-1"), saved.manifest.items.map { it.id })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    @Test
    fun unchangedAssignmentAnswers304KeepsCachedAnswerAndDrainsCommands() {
        serveCampaign()
        startPlayer()
        waitFor("the campaign on the page") { readyScripts().isNotEmpty() }
        val drained = server.received("GET /api/devices/me/commands").size
        // Each pass moves the looper clock on by one second, so a delayed poll can come due within
        // the 20 s limit.
        waitFor("the next poll", timeoutMs = 20_000, advanceMs = 1_000) {
            server.received("GET /api/devices/me/commands").size > drained
        }
        assertEquals("\"a1\"", server.received("GET /api/devices/me/assignment").last().getHeader("If-None-Match"))
        // Extra looper passes give any manifest refetch or repeated page handoff time to appear
        // before the counts are checked.
        repeat(10) { idleMain(); Thread.sleep(30) }
        assertEquals(1, server.received("GET /api/playlists/pl-1/manifest").size)
        assertEquals(1, readyScripts().size)
        // A direct call after the 304 still returns camp-1, so the client keeps its last full
        // answer for an unchanged assignment.
        assertEquals("camp-1", runBlocking { DeviceClient.getMyAssignment() }?.assignment?.currentCampaignId)
    }

    @Test
    fun noAssignmentShowsNoCampaignOrWaitingForSchedule() {
        server.json("GET /api/devices/me/assignment", """{"assignment":null}""")
        startPlayer()
        waitFor("the no-campaign loader") { RecordingWebView.scripts.any { "Lobby — no campaign in schedule." in it } }

        val nextEligibleAt = System.currentTimeMillis() + 3_600_000
        // An answer with nextEligibleAt an hour ahead makes a later poll switch from the
        // no-campaign loader to the waiting loader.
        server.json("GET /api/devices/me/assignment", """{"assignment":null,"nextEligibleAt":$nextEligibleAt}""")
        waitFor("the waiting loader", timeoutMs = 20_000, advanceMs = 1_000) {
            RecordingWebView.scripts.any { "showLoader(\"Waiting for schedule" in it }
        }
        // Neither answer hands the page a campaign.
        assertTrue(readyScripts().isEmpty())
    }
}

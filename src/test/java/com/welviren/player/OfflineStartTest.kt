/*
 * Opens MainActivity with a stored session while the test server is closed, and checks which saved
 * last-known-good campaign reaches the page. A campaign whose window is still open and whose two
 * media files are on disk is played, and the retry loader is never shown. A campaign whose window
 * has ended, or whose video file is missing, gets only the "Failed to connect" loader. Scripts
 * sent to the page are read from RecordingWebView.
 */
package com.welviren.player

import android.webkit.WebView
import com.welviren.player.network.ManifestItem
import com.welviren.player.network.PlaylistManifest
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storage.LastKnownGood
import com.welviren.player.storage.MediaCacheManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertFalse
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
class OfflineStartTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val media = File(app.filesDir, "media")

    @Before
    fun setUp() {
        resetPlayer()
        // Closing the server at once makes every request from the player fail to connect, as when
        // offline.
        server.close()
    }

    @After
    fun tearDown() = server.close()

    private fun saveLastKnownGood(windowEndsAt: Long) {
        // The files written below use the item ids as names, with .jpg for the image item and .mp4
        // for the video item.
        val items = listOf("img-1" to "image", "vid-1" to "video").map { (id, type) ->
            ManifestItem(id, id, type, 10, "http://cdn.invalid/$id", null, 4, 0.0)
        }
        media.mkdirs()
        File(media, "img-1.jpg").writeText("jpeg")
        File(media, "vid-1.mp4").writeText("mp4!")
        DeviceSessionStore.saveLastKnownGood(app, LastKnownGood("camp-9", "pl-9", 2, 1_000L, windowEndsAt,
            PlaylistManifest("pl-9", 20, items), System.currentTimeMillis()))
    }

    private fun startOffline() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the stored session") { activity.pairedDevice != null }
        val web = activity.findViewById<WebView>(R.id.webView)
        // Calls the client's onPageFinished with the player page URL, as the WebView would after
        // loading that page.
        shadowOf(web).webViewClient.onPageFinished(web, MediaCacheManager.playerPageUrl())
    }

    /**
     * A play is an onCampaignReady script for camp-9 whose last argument is true.
     */
    private fun played() = RecordingWebView.scripts.any { "window.onCampaignReady({\"campaignId\":\"camp-9\"" in it && ", true);" in it }

    private fun failedToConnect() = RecordingWebView.scripts.any { "showLoader('Failed to connect — retrying…')" in it }

    @Test
    fun unreachableServerPlaysCachedLastKnownGood() {
        saveLastKnownGood(windowEndsAt = System.currentTimeMillis() + 3_600_000)
        startOffline()
        waitFor("the last-known-good campaign") { played() }
        repeat(10) { idleMain(); Thread.sleep(30) }
        assertFalse(failedToConnect())
    }

    @Test
    fun endedWindowOrMissingMediaIsNotPlayed() {
        for (case in listOf("window ended", "media missing")) {
            // Cleared so that each case's played and retry checks see only scripts from its own
            // start.
            RecordingWebView.scripts.clear()
            // -1_000 puts the window end one second in the past; 3_600_000 keeps it an hour ahead.
            saveLastKnownGood(windowEndsAt = System.currentTimeMillis() + if (case == "window ended") -1_000 else 3_600_000)
            if (case == "media missing") File(media, "vid-1.mp4").delete()
            startOffline()
            waitFor("the retry loader with $case") { failedToConnect() }
            assertFalse(case, played())
        }
    }
}

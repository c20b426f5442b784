/*
 * Tests how MediaCacheManager keeps the files under filesDir/media: it prefetches the next
 * campaign's media, applies keep rules that depend on free disk space, falls back to a signed URL
 * when a download fails, and refuses unsafe ids. RecordingWebView shadows the WebView, so the
 * player's scripts can be awaited as text. cached() writes placeholder files named after their ids
 * before MediaCacheManager.init runs.
 */
package com.welviren.player.storage

import android.webkit.WebView
import com.welviren.player.MainActivity
import com.welviren.player.R
import com.welviren.player.RecordingWebView
import com.welviren.player.TestServer
import com.welviren.player.network.CampaignPrefetchPayload
import com.welviren.player.network.ManifestItem
import com.welviren.player.storeSession
import com.welviren.player.waitFor
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class CachePolicyTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val mediaDir = File(app.filesDir, "media")

    @Before
    fun setUp() {
        RecordingWebView.scripts.clear()
        mediaDir.mkdirs()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Builds an image item of 5 seconds that uses id for both of its first two fields and fetches
     * from path on TestServer.
     */
    private fun item(id: String, path: String) = ManifestItem(id, id, "image", 5, server.url(path), null, 0, 0.0)

    private fun cached(vararg ids: String) {
        ids.forEach { File(mediaDir, "$it.jpg").writeText(it) }
        MediaCacheManager.init(app)
    }

    private fun files() = mediaDir.list()!!.sorted()

    @Test
    fun campaignPrepareDownloadsNextCampaignAhead() {
        cached("stale")
        storeSession()
        // The assignment asks to retain "stale", yet after the prefetch only m-next.jpg is
        // expected in the directory, so stale does not survive.
        server.json("GET /api/devices/me/assignment", """{"assignment":null,"retainMediaIds":["stale"]}""")
        server.json("GET /api/playlists/pl-2/manifest",
            """{"playlistId":"pl-2","totalDuration":5,"items":[{"id":"m-next","name":"Next","type":"image",
            "duration":5,"cdnUrl":"${server.url("/api/storage/next.jpg")}","fileSizeBytes":4,"fileSizeMb":0}]}""")
        server.json("GET /api/storage/next.jpg", "NEXT")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Robolectric's WebView loads no page, so onPageFinished is called by hand to let the
        // player start its page scripts.
        shadowOf(webView).webViewClient.onPageFinished(webView, webView.url ?: "")
        waitFor("the idle screen") { RecordingWebView.scripts.any { "no campaign in schedule" in it } }

        // Campaign c-2 on playlist pl-2 starts one hour (3 600 000 ms) from now and needs m-next,
        // which must be downloaded before the waiting screen shows.
        activity.onCampaignPrepare(CampaignPrefetchPayload("c-2", "pl-2", System.currentTimeMillis() + 3_600_000, listOf("m-next")))
        waitFor("the prefetch") { RecordingWebView.scripts.any { "Waiting for schedule" in it } }
        assertEquals("NEXT", File(mediaDir, "m-next.jpg").readText())
        assertEquals(listOf("m-next.jpg"), files())
    }

    @Test
    fun cachePolicyKeepsActivePinnedAndNextAndDropsNextWhenDiskIsLow() {
        // registerStats takes total, free and available block counts; here all 100 000 blocks are
        // free.
        ShadowStatFs.registerStats(mediaDir, 100_000, 100_000, 100_000)
        cached("act", "pin", "nxt", "old")
        MediaCacheManager.applyCachePolicy(listOf("act"), listOf("pin"), listOf("nxt"))
        // With ample space, the active, pinned and next files stay, and "old", in none of the
        // lists, is deleted.
        assertEquals(listOf("act.jpg", "nxt.jpg", "pin.jpg"), files())

        // Only 10 of 100 000 blocks are available now, which counts as low disk.
        ShadowStatFs.registerStats(mediaDir, 100_000, 10, 10)
        MediaCacheManager.applyCachePolicy(listOf("act"), listOf("pin"), listOf("nxt"))
        // Low disk drops the next campaign's file but keeps the active and pinned ones.
        assertEquals(listOf("act.jpg", "pin.jpg"), files())
    }

    @Test
    fun failedDirectGetFallsBackToSignedUrlAndUnsafeIdsAreNeverWritten() {
        MediaCacheManager.init(app)
        // The direct GET fails with 500, so the manager asks the device download route for a
        // signed URL and stores its body, SIGNED.
        server.on("GET /api/storage/a.jpg") { MockResponse().setResponseCode(500) }
        server.json("GET /api/devices/me/media/m-a/download", """{"url":"${server.url("/api/storage/signed/a.jpg")}"}""")
        server.json("GET /api/storage/signed/a.jpg", "SIGNED")
        server.json("GET /api/storage/evil.jpg", "EVIL")
        // An id such as "../evil" would leave the media directory as a file name; it must be
        // neither requested nor written.
        val items = listOf(item("m-a", "/api/storage/a.jpg"), item("../evil", "/api/storage/evil.jpg"))
        runBlocking { MediaCacheManager.precacheAll(items, { _, _, _ -> }) }

        assertEquals("SIGNED", File(mediaDir, "m-a.jpg").readText())
        assertTrue(server.received("GET /api/storage/evil.jpg").isEmpty())
        assertFalse(File(app.filesDir, "evil.jpg").exists())
        // Not fully cached, because the unsafe item was never stored.
        assertFalse(MediaCacheManager.isFullyCached(items))
    }
}

/*
 * Tests how MediaCacheManager serves the player page and cached media over local HTTP, and how its
 * WebView intercept serves them. Before each test, a 64-byte clip is precached as clip-1 from
 * TestServer. A plain OkHttp client then calls playerPageUrl and mediaUrl, and intercept gets a
 * hand-built WebResourceRequest. Each check covers status codes, byte ranges and the CORS header.
 */
package com.welviren.player.storage

import android.net.Uri
import android.webkit.WebResourceRequest
import com.welviren.player.TestServer
import com.welviren.player.network.ManifestItem
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalServingTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Bytes 0 to 63 in order, so any range slice can be compared with copyOfRange.
     */
    private val clip = ByteArray(64) { it.toByte() }

    @Before
    fun cacheClip() {
        server.on("GET /api/storage/clip.mp4") { MockResponse().setBody(Buffer().write(clip)) }
        MediaCacheManager.init(app)
        // The size 64 given here matches the clip's real length.
        val item = ManifestItem("clip-1", "Clip", "video", 10, server.url("/api/storage/clip.mp4"), null, 64, 0.0)
        runBlocking { MediaCacheManager.precacheAll(listOf(item), { _, _, _ -> }) }
    }

    @After
    fun tearDown() = server.close()

    /**
     * A null body lets GET and OPTIONS go through the same builder; the Range header is added only
     * when one is given.
     */
    private fun call(url: String, method: String = "GET", range: String? = null) =
        OkHttpClient().newCall(
            Request.Builder().url(url).method(method, null).apply { range?.let { header("Range", it) } }.build(),
        ).execute()

    @Test
    fun servesPageAndCachedMediaWithRangesAndCors() {
        call(MediaCacheManager.playerPageUrl()).use {
            assertEquals(200, it.code)
            assertEquals(app.assets.open("player.html").use { a -> a.readBytes().decodeToString() }, it.body!!.string())
            assertEquals(listOf("*"), it.headers("Access-Control-Allow-Origin"))
        }
        val media = MediaCacheManager.mediaUrl("clip-1")
        call(media).use {
            assertEquals(200, it.code)
            assertEquals("video/mp4", it.header("Content-Type"))
            assertArrayEquals(clip, it.body!!.bytes())
            assertEquals(listOf("*"), it.headers("Access-Control-Allow-Origin"))
        }
        call(media, range = "bytes=2-5").use {
            assertEquals(206, it.code)
            // The range 2-5 includes both ends, so it covers four bytes, matched by copyOfRange(2,
            // 6) whose end is exclusive.
            assertEquals("bytes 2-5/64", it.header("Content-Range"))
            assertArrayEquals(clip.copyOfRange(2, 6), it.body!!.bytes())
        }
        call(media, range = "bytes=64-").use {
            assertEquals(416, it.code)
            assertEquals("bytes */64", it.header("Content-Range"))
        }
        // An OPTIONS preflight is answered with 204 and the CORS header.
        call(media, method = "OPTIONS").use {
            assertEquals(204, it.code)
            assertEquals("*", it.header("Access-Control-Allow-Origin"))
        }
        // A page path other than player.html and a media id that is not in the cache each give
        // 404.
        call(MediaCacheManager.playerPageUrl().replace("player.html", "nope")).use { assertEquals(404, it.code) }
        call(MediaCacheManager.mediaUrl("not-cached")).use { assertEquals(404, it.code) }
    }

    @Test
    fun webViewInterceptServesRangesOnSignageLocalOnly() {
        // A minimal request for a GET subresource, with a fixed Range of bytes 2 to 5.
        fun request(url: String) = object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = mapOf("Range" to "bytes=2-5")
        }
        val partial = MediaCacheManager.intercept(app, request("https://signage.local/media/clip-1"))!!
        assertEquals(206, partial.statusCode)
        assertEquals("bytes 2-5/64", partial.responseHeaders["Content-Range"])
        assertArrayEquals(clip.copyOfRange(2, 6), partial.data.readBytes())
        assertTrue(partial.responseHeaders.containsKey("Access-Control-Allow-Origin"))
        // A URL on any other host gives null, which tells the WebView to load it itself.
        assertNull(MediaCacheManager.intercept(app, request("https://cdn.example.com/media/clip-1")))
    }
}

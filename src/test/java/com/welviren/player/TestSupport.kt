package com.welviren.player

import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.welviren.player.network.DeviceClient
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storage.PairedDevice
import com.welviren.player.sync.LanSyncManager
import com.welviren.player.sync.ServerClock
import java.net.URI
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The signage server for tests: answers by "METHOD /path" on the port BuildConfig points at. */
class TestServer : Dispatcher() {
    val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    private val server = MockWebServer().also {
        it.dispatcher = this
        it.start(URI(BuildConfig.API_BASE_URL).port)
    }

    fun on(route: String, answer: (RecordedRequest) -> MockResponse) { routes[route] = answer }

    fun json(route: String, body: String, code: Int = 200) = on(route) { MockResponse().setResponseCode(code).setBody(body) }

    fun url(path: String): String = server.url(path).toString()

    fun received(route: String): List<RecordedRequest> = requests.filter { "${it.method} ${it.path}" == route }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        val key = "${request.method} ${request.path?.substringBefore('?')}"
        return routes[key]?.invoke(request) ?: MockResponse().setResponseCode(404)
    }

    fun close() = server.shutdown()
}

/**
 * Records every script the app hands a WebView. A script with an entry in [answers] gets it later on
 * the main looper, as from a real page; any other script's callback gets null at once.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        val scripts = CopyOnWriteArrayList<String>()
        val answers = ConcurrentHashMap<String, String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        val answer = answers[script]
        if (answer == null) callback?.onReceiveValue("null")
        else Handler(Looper.getMainLooper()).post { callback?.onReceiveValue(answer) }
    }
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs the main looper until [done] holds, letting background threads work in between; each pass
 * moves the main looper's clock on by [advanceMs].
 */
fun waitFor(what: String, timeoutMs: Long = 10_000, advanceMs: Long = 0, done: () -> Boolean) {
    val end = System.nanoTime() + timeoutMs * 1_000_000
    while (System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs))
        if (done()) return
        Thread.sleep(10)
    }
    fail("Timed out waiting for $what")
}

/** A stored session, and no page scripts, LAN sync or server clock left from an earlier test. */
fun resetPlayer() {
    RecordingWebView.scripts.clear()
    RecordingWebView.answers.clear()
    storeSession()
    LanSyncManager.disable()
    ServerClock.applyServerTime(System.currentTimeMillis())
}

fun storeSession(expiresInMs: Long = 6 * 60 * 60 * 1000L): PairedDevice {
    val device = PairedDevice("dev-1", "org-1", "jwt-1", "Lobby", System.currentTimeMillis(), System.currentTimeMillis() + expiresInMs)
    DeviceSessionStore.save(RuntimeEnvironment.getApplication(), device)
    DeviceClient.clearAssignmentEtag()
    return device
}

/*
 * Tests how RemoteCommandHandler runs remote commands on a paired player: screenshots, player
 * updates, device reboots and app reboots. A command arrives either through the GET
 * /api/devices/me/commands poll of a started player or directly through dispatch. Each result is
 * read back from the ack posts, whose JSON body carries a status. setUp clears the handler's
 * static activity and FileProvider's static root cache, so nothing from an earlier test carries
 * over.
 */
package com.welviren.player.remote

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.welviren.player.MainActivity
import com.welviren.player.R
import com.welviren.player.TestServer
import com.welviren.player.storeSession
import com.welviren.player.waitFor
import java.security.MessageDigest
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * 4096 bytes of a repeating pattern, large enough to pass the size check that the short
     * tiny.apk body fails.
     */
    private val apk = ByteArray(4096) { (it * 7).toByte() }
    /**
     * Lowercase hex SHA-256 of apk; the successful update sends it uppercased, so the handler's
     * comparison has to accept either case.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    @Before
    fun setUp() {
        RemoteCommandHandler.mainActivity = null
        // FileProvider caches its roots per authority in a static: drop an earlier test's cache dir.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as HashMap<*, *>).clear() }
    }

    private fun startPlayer(): MainActivity {
        storeSession()
        server.json("GET /api/devices/me/assignment", """{"assignment":null}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Identity check: the handler's static field must hold this very activity before commands
        // are sent to it.
        waitFor("the paired player") { RemoteCommandHandler.mainActivity === activity }
        return activity
    }

    @After
    fun tearDown() = server.close()

    private fun acks(id: String) = server.received("POST /api/devices/me/commands/$id/ack")
        .map { JSONObject(it.body.clone().readUtf8()).getString("status") }

    @Test
    fun pendingScreenshotIsUploadedConfirmedAndAcknowledged() {
        server.json("POST /api/devices/dev-1/screenshot-upload-url",
            """{"uploadUrl":"${server.url("/api/storage/screenshots/s1.jpg")}","s3Key":"screenshots/s1.jpg"}""")
        server.json("PUT /api/storage/screenshots/s1.jpg", "")
        server.json("POST /api/devices/dev-1/screenshot/confirm", "{}")
        var pending = """{"items":[{"id":"shot-1","commandType":"screenshot","socketEvent":"TAKE_SCREENSHOT"}]}"""
        // The first poll delivers the screenshot command and swaps pending for an empty list, so
        // later polls never hand out shot-1 again and it is acknowledged exactly once.
        server.on("GET /api/devices/me/commands") { MockResponse().setBody(pending).also { pending = """{"items":[]}""" } }
        val activity = startPlayer()
        waitFor("the confirm") { server.received("POST /api/devices/dev-1/screenshot/confirm").isNotEmpty() }

        assertEquals(listOf("acknowledged"), acks("shot-1"))
        val jpeg = server.received("PUT /api/storage/screenshots/s1.jpg").single().body.readByteArray()
        // An uploaded JPEG starts with the bytes 0xFF 0xD8, its start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        val confirm = JSONObject(server.received("POST /api/devices/dev-1/screenshot/confirm").single().body.readUtf8())
        val web = activity.findViewById<WebView>(R.id.webView)
        assertEquals("screenshots/s1.jpg", confirm.getString("s3Key"))
        // The expected resolution is built from the WebView's width and height, each raised to at
        // least 1, as "WxH".
        assertEquals("${web.width.coerceAtLeast(1)}x${web.height.coerceAtLeast(1)}", confirm.getString("resolution"))
    }

    @Test
    fun updateOpensInstallerThroughFileProviderThenAcks() {
        server.on("GET /api/storage/player.apk") { MockResponse().setBody(Buffer().write(apk)) }
        // versionCode 17 is used here, while the own-version case below uses 16 and is
        // acknowledged without being installed.
        RemoteCommandHandler.dispatch("UPDATE_PLAYER", "upd-1",
            mapOf("url" to server.url("/api/storage/player.apk"), "sha256" to apkSha.uppercase(), "versionCode" to 17))
        waitFor("the ack") { acks("upd-1").isNotEmpty() }

        assertEquals(listOf("acknowledged"), acks("upd-1"))
        // nextStartedActivity pops started intents in order; the sequence skips any others until
        // it reaches the ACTION_VIEW install intent.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.welviren.player.fileprovider", install.data!!.authority)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The read grant lets the package installer open the content URI served by FileProvider.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun updateFailsOnBadChecksumSizeOrUrlAndSkipsOwnVersion() {
        server.on("GET /api/storage/player.apk") { MockResponse().setBody(Buffer().write(apk)) }
        server.on("GET /api/storage/tiny.apk") { MockResponse().setBody("too small") }
        val url = server.url("/api/storage/player.apk")
        val cases = mapOf(
            "wrong-sha" to mapOf("url" to url, "sha256" to "0".repeat(64)),
            "bad-format" to mapOf("url" to url, "sha256" to "xyz"),
            "too-small" to mapOf("url" to server.url("/api/storage/tiny.apk")),
            "no-url" to mapOf("sha256" to apkSha),
            "own-version" to mapOf("url" to url, "versionCode" to 16),
        )
        // One at a time: every download goes to the same file.
        cases.forEach { (id, payload) ->
            RemoteCommandHandler.dispatch("UPDATE_PLAYER", id, payload)
            // The next case is dispatched only after this one's ack arrives, so two downloads
            // never overlap on the shared file.
            waitFor("the ack of $id") { acks(id).isNotEmpty() }
        }

        val expected = mapOf("wrong-sha" to "failed", "bad-format" to "failed", "too-small" to "failed",
            "no-url" to "failed", "own-version" to "acknowledged")
        assertEquals(expected, cases.keys.associateWith { acks(it).single() })
        // Three cases point at player.apk, but only two fetch it, so one of those three is settled
        // without downloading.
        assertEquals(2, server.received("GET /api/storage/player.apk").size)
    }

    @Test
    fun rebootDeviceAsksPowerManagerAndRebootAppArmsRelaunchAlarm() {
        val activity = startPlayer()
        RemoteCommandHandler.dispatch("REBOOT_DEVICE", null)
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // ShadowPowerManager counts reboot requests; REBOOT_DEVICE must produce exactly one.
        waitFor("the reboot request") { power.timesRebooted == 1 }

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Read right before dispatch; since the clock is never moved, the relaunch alarm must be
        // set exactly 800 ms after this value.
        val before = SystemClock.elapsedRealtime()
        // The kill is posted 400 ms after the teardown: only idle() from here on, never move the clock.
        RemoteCommandHandler.dispatch("REBOOT_APP", null)
        // idle() runs the posted work at the current time without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type)
        assertEquals(before + 800, alarm.triggerAtTime)
        // The alarm's PendingIntent must relaunch MainActivity after the app is torn down.
        val relaunch = shadowOf(alarm.operation).savedIntent
        assertEquals(MainActivity::class.java.name, relaunch.component!!.className)
        assertTrue(activity.isFinishing)
    }
}

/*
 * Starts the player's foreground service with a stored session and checks that it shows its
 * notification and posts a heartbeat carrying the playback engine's version and status, the LAN
 * sync role and the device token. A second test answers the heartbeat with 500 and checks that the
 * failure is logged under the "PlayerService" tag and that a second start command does not send
 * again. Playback state is set on the shared singletons before each start, because the heartbeat
 * body echoes it.
 */
package com.welviren.player

import android.app.Notification
import com.welviren.player.network.NetworkModule
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.sync.LanSyncManager
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HeartbeatTest {
    private val server = TestServer()
    private val service = Robolectric.buildService(PlayerForegroundService::class.java)
    private val heartbeat = "POST /api/devices/dev-1/heartbeat"

    @Before
    fun setUp() {
        storeSession()
        // With the token cleared, the "Bearer jwt-1" header asserted later can only come from the
        // stored session.
        NetworkModule.authToken = null // the service may start on its own (boot, sticky restart)
        LanSyncManager.disable()
        PlaybackEngine.currentVersion = 7
        PlaybackEngine.currentStatus = "playing"
    }

    @After
    fun tearDown() {
        service.destroy()
        server.close()
    }

    @Test
    fun runsInForegroundAndReportsHeartbeat() {
        server.json(heartbeat, """{"ok":true}""")
        // Delivers flags 0 and start id 1; get() returns the running service so its shadow can be
        // checked.
        val running = service.create().startCommand(0, 1).get()
        val shadow = shadowOf(running)
        assertFalse(shadow.isForegroundStopped)
        val extras = shadow.lastForegroundNotification.extras
        assertEquals(running.getString(R.string.player_notification_title), extras.getString(Notification.EXTRA_TITLE))
        assertEquals(running.getString(R.string.player_notification_text), extras.getString(Notification.EXTRA_TEXT))

        waitFor("the heartbeat") { server.received(heartbeat).isNotEmpty() }
        val body = JSONObject(server.received(heartbeat).single().body.readUtf8())
        assertEquals(7, body.getInt("playlistVersion"))
        assertEquals("playing", body.getString("status"))
        assertEquals("1.0.14", body.getString("playerVersion"))
        assertEquals(LanSyncManager.currentState.role, body.getString("lanSyncRole"))
        assertEquals("Bearer jwt-1", server.received(heartbeat).single().getHeader("Authorization"))
    }

    @Test
    fun failedHeartbeatIsLoggedAndTheLoopKeepsRunning() {
        server.on(heartbeat) { MockResponse().setResponseCode(500) }
        service.create().startCommand(0, 1)
        waitFor("the logged failure") {
            ShadowLog.getLogsForTag("PlayerService").any { "Heartbeat failed" in it.msg }
        }
        // A loop that died would be restarted by the next start command and send again at once.
        Thread.sleep(200)
        service.startCommand(0, 2)
        Thread.sleep(300)
        // The count stays at 1 only if the second start command reused the running loop during the
        // 300 ms wait.
        assertEquals(1, server.received(heartbeat).size)
    }
}

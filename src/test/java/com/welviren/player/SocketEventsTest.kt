/*
 * Starts a paired player on campaign c-1, then fires SocketManager's registered socket listeners
 * directly, as the socket would on a server event. It checks what each event does to the playback
 * status, the page scripts, the orientation, the stored session and the media cache. Pause and
 * resume update PlaybackEngine.currentStatus and script the page, and FORCE_SYNC hands the start
 * epoch to the page. CAMPAIGN_UPDATE loads the named campaign, CAMPAIGN_ENDED fetches the
 * assignment again, and DEVICE_UNREGISTERED clears the session and opens pairing.
 */
package com.welviren.player

import android.content.pm.ActivityInfo
import com.welviren.player.network.SocketManager
import com.welviren.player.pairing.PairingActivity
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.storage.DeviceSessionStore
import io.socket.client.Socket
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SocketEventsTest {
    private val server = TestServer()
    private val assignmentRoute = "GET /api/devices/me/assignment"
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        resetPlayer()
        // The first assignment answer lists c-1's media item in retainMediaIds.
        server.json(assignmentRoute, """{"assignment":${PairedPlayer.assignment("c-1")},"retainMediaIds":["m-c-1"]}""")
        PairedPlayer.serveCampaign(server, "c-1")
        PairedPlayer.serveCampaign(server, "c-2")
        activity = PairedPlayer.start("c-1")
    }

    @After
    fun tearDown() {
        SocketManager.disconnect()
        server.close()
    }

    /** Runs the handlers SocketManager.connect registered for [event], as the socket does when the server emits it. */
    private fun emit(event: String, payload: String? = null) {
        // The socket field is private, so it is read through reflection.
        val field = SocketManager::class.java.getDeclaredField("socket").apply { isAccessible = true }
        // With no payload the handlers are called with no arguments; otherwise they get one
        // JSONObject.
        val args = listOfNotNull<Any>(payload?.let(::JSONObject)).toTypedArray()
        (field.get(SocketManager) as Socket).listeners(event).forEach { it.call(*args) }
    }

    @Test
    fun pauseResumeOrientationAndForceSyncReachThePage() {
        emit("CAMPAIGN_PAUSE")
        assertEquals("paused", PlaybackEngine.currentStatus)
        // Checked with no wait, since the pause handler has already scripted the page by the time
        // emit returns.
        assertEquals("window.player.pause()", RecordingWebView.scripts.last())
        emit("CAMPAIGN_RESUME")
        assertEquals("playing", PlaybackEngine.currentStatus)
        assertTrue(RecordingWebView.scripts.last().startsWith("if (window.playerResume) window.playerResume();"))
        emit("ORIENTATION_CHANGE", """{"orientation":"portrait"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        emit("FORCE_SYNC", """{"playlistVersion":1,"startEpoch":1700000000000}""")
        // Waited for, because the force-sync script is not yet on the page when emit returns.
        waitFor("the page re-aligned") { "window.onForceSync(1700000000000)" in RecordingWebView.scripts }
    }

    @Test
    fun updateLoadsTheCampaignEndedRefetchesAndUnregisteredGoesToPairing() {
        emit("CAMPAIGN_UPDATE", """{"campaignId":"c-2","playlistId":"pl-c-2","version":2,"startEpoch":1}""")
        // A count of exactly 1 shows the update handed c-2 to the page once.
        waitFor("the updated campaign") { PairedPlayer.readyCount("c-2") == 1 }

        val fetched = server.received(assignmentRoute).size
        emit("CAMPAIGN_ENDED")
        // c-1 reaches the page a second time because the refetched assignment still names it.
        waitFor("the assignment's campaign again") { PairedPlayer.readyCount("c-1") == 2 }
        assertTrue(server.received(assignmentRoute).size > fetched)

        // The end of the last campaign, answered with no retain list or cache policy, keeps the cache.
        server.json(assignmentRoute, """{"assignment":null}""")
        emit("CAMPAIGN_ENDED")
        waitFor("the idle screen") { RecordingWebView.scripts.any { "no campaign in schedule" in it } }
        assertTrue(File(RuntimeEnvironment.getApplication().filesDir, "media/m-c-1.jpg").isFile)

        emit("DEVICE_UNREGISTERED")
        assertNull(DeviceSessionStore.get(RuntimeEnvironment.getApplication()))
        // Unregistering finishes the player, and its next started activity is the pairing screen.
        assertTrue(activity.isFinishing)
        assertEquals(PairingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

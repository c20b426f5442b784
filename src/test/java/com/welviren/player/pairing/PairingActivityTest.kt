/*
 * Runs PairingActivity against the test server. The first test checks the format of the shown
 * pairing code, the announce body posted to the register route, and the status poll by code. It
 * also checks that a registered answer stores the new token and replaces the activity with
 * MainActivity. The second test checks the status text for three register outcomes: 429 counts as
 * waiting, 503 shows the server error with the code and the base URL, and a closed server shows
 * the offline text.
 */
package com.welviren.player.pairing

import com.welviren.player.MainActivity
import com.welviren.player.R
import com.welviren.player.TestServer
import com.welviren.player.BuildConfig
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.waitFor
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PairingActivityTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val registered = """{"status":"registered","token":"jwt-new","expiresInSeconds":7200,
        "device":{"id":"dev-9","name":"Hall","organisationId":"org-1"}}"""

    @After
    fun tearDown() = server.close()

    private fun status(activity: PairingActivity) =
        activity.findViewById<TextView>(R.id.statusText).text.toString()

    @Test
    fun announcesShowsCodeAndStoresSessionOnceRegistered() {
        server.json("POST /api/devices/register", """{"status":"pending"}""")
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        val code = activity.findViewById<TextView>(R.id.codeDisplay).text.toString()
        // Two groups of three characters separated by a space, drawn from letters and digits
        // without I, O, 0 and 1.
        assertTrue(code, Regex("[A-HJ-NP-Z2-9]{3} [A-HJ-NP-Z2-9]{3}").matches(code))
        waitFor("the announce and the status poll") { server.requests.any { it.path!!.startsWith("/api/devices/pairing-status/") } }
        val announce = JSONObject(server.received("POST /api/devices/register").first().body.readUtf8())
        // The announce carries the code without its space.
        assertEquals(code.replace(" ", ""), announce.getString("pairingCode"))
        assertEquals("1.0.14", announce.getString("playerVersion"))
        assertTrue(announce.has("ramGb") && announce.has("screenResolution"))
        assertEquals(activity.getString(R.string.pairing_waiting), status(activity))

        // The status route uses the same space-free code; answering registered lets the next poll
        // complete pairing.
        server.json("GET /api/devices/pairing-status/${code.replace(" ", "")}", registered)
        // Each pass moves the looper clock on by 500 ms, so a delayed next poll can come due.
        waitFor("the session", advanceMs = 500) { DeviceSessionStore.get(app) != null }
        assertEquals("jwt-new", DeviceSessionStore.get(app)!!.deviceJwt)
        waitFor("the player", advanceMs = 200) { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun statusTextReadsWaitingServerErrorOrOffline() {
        server.on("POST /api/devices/register") { MockResponse().setResponseCode(429) }
        val activity = Robolectric.buildActivity(PairingActivity::class.java).setup().get()
        // A second register request with the status still waiting shows that 429 kept the announce
        // loop going.
        waitFor("429 read as waiting") { server.received("POST /api/devices/register").size >= 2 }
        assertEquals(activity.getString(R.string.pairing_waiting), status(activity))

        server.on("POST /api/devices/register") { MockResponse().setResponseCode(503) }
        val error = activity.getString(R.string.pairing_server_error, 503, BuildConfig.API_BASE_URL)
        waitFor("the server error", advanceMs = 500) { status(activity) == error }

        // Once the server is closed, requests fail to connect, and the status then reads offline.
        server.close()
        val offline = activity.getString(R.string.pairing_offline, BuildConfig.API_BASE_URL)
        waitFor("the offline text", advanceMs = 500) { status(activity) == offline }
    }
}

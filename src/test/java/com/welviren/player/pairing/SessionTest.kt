/*
 * Tests, under Robolectric, how a paired device's stored session is used: it is restored when
 * MainActivity starts, its access token is rotated when it nears expiry, and the app reacts to
 * server refusals at restore. Each test seeds the session with storeSession and scripts routes on
 * TestServer. It then drives MainActivity or DeviceRegistration and checks both the requests the
 * server received and what DeviceSessionStore holds afterwards.
 */
package com.welviren.player.pairing

import com.welviren.player.MainActivity
import com.welviren.player.TestServer
import com.welviren.player.network.NetworkModule
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storeSession
import com.welviren.player.waitFor
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = TestServer()
    private val app = RuntimeEnvironment.getApplication()
    private val minute = 60_000L

    @After
    fun tearDown() = server.close()

    /**
     * Takes the latest request to the route, so a check sees the token of the most recent call and
     * not one sent earlier in the same test.
     */
    private fun auth(route: String) = server.received(route).last().getHeader("Authorization")

    @Test
    fun storedSessionIsRestoredAtStartAndAssignmentFetchedWithItsToken() {
        storeSession()
        server.json("GET /api/devices/me/assignment", """{"assignment":null}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor("the restored session") { activity.pairedDevice != null }
        assertEquals("dev-1", activity.pairedDevice!!.deviceId)
        assertEquals("Bearer jwt-1", auth("GET /api/devices/me/assignment"))
        assertFalse(activity.isFinishing)
        // The socket's handshake names the device but keeps the token out of its URL.
        waitFor("the socket's handshake") { server.requests.any { it.path!!.startsWith("/socket.io/") } }
        val handshake = server.requests.first { it.path!!.startsWith("/socket.io/") }.path!!
        // The handshake path is the failure message, so a failed check shows the whole URL.
        assertTrue(handshake, "deviceId=dev-1" in handshake && "jwt-1" !in handshake)
    }

    @Test
    fun tokenRotatesWithAnHourOrLessLeftAndRestoreFallsBackWhenRotationFails() = runBlocking {
        server.json("POST /api/devices/me/token", """{"token":"jwt-2","expiresIn":7200}""")
        // 61 minutes left is just above the one-hour threshold, so no rotation request may go out;
        // the 59-minute session that follows is below it and must rotate with the old token.
        storeSession(expiresInMs = 61 * minute)
        DeviceRegistration.refreshAccessToken(app)
        assertTrue(server.received("POST /api/devices/me/token").isEmpty())

        storeSession(expiresInMs = 59 * minute)
        DeviceRegistration.refreshAccessToken(app)
        assertEquals("Bearer jwt-1", auth("POST /api/devices/me/token"))
        val rotated = DeviceSessionStore.get(app)!!
        assertEquals("jwt-2", rotated.deviceJwt)
        assertEquals("jwt-2", NetworkModule.authToken)
        val left = rotated.tokenExpiresAt - System.currentTimeMillis()
        // expiresIn 7200 seconds is 120 minutes, and the new expiry counts from the reply; the
        // one-minute window allows for the time that passes before this check.
        assertTrue("expires in $left ms", left in 119 * minute..120 * minute)

        // From here rotation fails with 500 while only 10 minutes remain; restore must still
        // return the old jwt-1, keep it stored and use it for the assignment fetch.
        server.on("POST /api/devices/me/token") { MockResponse().setResponseCode(500) }
        server.json("GET /api/devices/me/assignment", """{"assignment":null}""")
        storeSession(expiresInMs = 10 * minute)
        assertEquals("jwt-1", DeviceRegistration.tryRestoreSession(app)?.deviceJwt)
        assertEquals("jwt-1", DeviceSessionStore.get(app)?.deviceJwt)
        assertEquals("Bearer jwt-1", auth("GET /api/devices/me/assignment"))
    }

    @Test
    fun refusalAtRestoreClearsPairingAndOpensPairingButServerErrorKeepsIt() {
        // 401, 403 and 404 count as refusals, which clear the session and start PairingActivity.
        // 500 is a server error, which keeps the session and leaves the activity running.
        for (code in listOf(401, 403, 404, 500)) {
            storeSession()
            server.on("GET /api/devices/me/assignment") { MockResponse().setResponseCode(code) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            if (code == 500) {
                waitFor("the kept session") { activity.pairedDevice != null }
                assertFalse(activity.isFinishing)
                assertEquals("dev-1", DeviceSessionStore.get(app)?.deviceId)
            } else {
                waitFor("pairing after $code") { activity.isFinishing }
                assertNull("session after $code", DeviceSessionStore.get(app))
                // nextStartedActivity returns the intent the activity started before finishing,
                // which must name PairingActivity.
                assertEquals(PairingActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            }
        }
    }
}

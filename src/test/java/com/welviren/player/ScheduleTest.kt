/*
 * Covers schedule timing in MainActivity. The first test gives the server a clock an hour ahead
 * through serverTimeUtc, along with an assignment whose window ends four seconds later in server
 * time. It then checks that the page is stopped, that the next campaign in the playback queue is
 * handed to it, and that the assignment is fetched again without If-None-Match. The second sorts
 * ScheduleAlarm values with the comparators and checks that earlier times come first and that, at
 * an equal time, a window end comes before a start.
 */
package com.welviren.player

import com.welviren.player.MainActivity.ScheduleAlarm
import com.welviren.player.network.SocketManager
import com.welviren.player.sync.ServerClock
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ScheduleTest {
    private val server = TestServer()
    private val assignmentRoute = "GET /api/devices/me/assignment"

    @Before
    fun setUp() {
        resetPlayer()
    }

    @After
    fun tearDown() {
        SocketManager.disconnect()
        // Puts the server clock back in line with the device, so the skew does not carry into
        // later tests.
        ServerClock.applyServerTime(System.currentTimeMillis())
        server.close()
    }

    @Test
    fun windowEndStopsThePagePlaysTheQueuedCampaignAndRefetchesWithoutEtag() {
        // The server's clock is an hour ahead of the device's: only server time ends this window soon.
        val skew = 3_600_000L
        server.json(assignmentRoute, """{"assignment":null}""")
        val activity = PairedPlayer.open()
        // The window end in server time is device now plus the skew plus 4 s; with now at 0 that
        // is 3_604_000, an hour away by the device clock alone.
        val windowEndsAt = System.currentTimeMillis() + skew + 4_000
        val assignment = PairedPlayer.assignment("c-1", ""","windowEndsAt":$windowEndsAt,
            "playbackQueue":[{"campaignId":"c-1","playlistId":"pl-c-1"},{"campaignId":"c-2","playlistId":"pl-c-2"}]""")
        server.on(assignmentRoute) {
            MockResponse().setHeader("ETag", "\"a1\"")
                .setBody("""{"assignment":$assignment,"serverTimeUtc":${System.currentTimeMillis() + skew}}""")
        }
        PairedPlayer.serveCampaign(server, "c-1")
        PairedPlayer.serveCampaign(server, "c-2")
        PairedPlayer.play(activity, "c-1")
        // Counted here so the re-sync check looks only at requests made after the window end.
        val fetchedBefore = server.received(assignmentRoute).size
        assertEquals(0, PairedPlayer.readyCount("c-2"))

        // 20 ms looper steps let the window-end alarm come due within the timeout.
        waitFor("the queued campaign", advanceMs = 20) { PairedPlayer.readyCount("c-2") > 0 }
        val scripts = RecordingWebView.scripts
        val stop = scripts.indexOfFirst { "window.player.stopForSchedule(false)" in it }
        val next = scripts.indexOfFirst { "onCampaignReady" in it && "\"campaignId\":\"c-2\"" in it }
        // stop in 0 until next requires the stop script to exist and to come before the c-2
        // handoff.
        assertTrue("stop at $stop, then the queued campaign at $next", stop in 0 until next)
        waitFor("the re-sync", advanceMs = 20) { server.received(assignmentRoute).size > fetchedBefore }
        assertNull(server.received(assignmentRoute).drop(fetchedBefore).first().getHeader("If-None-Match"))
    }

    @Test
    fun alarmsRunEarliestFirstAndAWindowEndBeforeAStartAtTheSameInstant() {
        val start = ScheduleAlarm(2_000, endOfWindow = false)
        val end = ScheduleAlarm(2_000, endOfWindow = true)
        val earlier = ScheduleAlarm(1_000, endOfWindow = false)
        val order = ThenByEndOfWindowComparator(AtUtcComparator())
        assertEquals(listOf(earlier, end, start), listOf(start, end, earlier).sortedWith(order))
    }
}

/*
 * Runs LanSyncManager as device "b" against a real WebRtcTransport that plays device "a", with
 * signals passed between them in the same process. b's emitSignal feeds a's handleRemoteSignal,
 * and a's ICE updates return through onRemoteSignal. join brings b up alone, then adds a, and
 * waits for the expected role, its role_change report to the server and an open data channel. The
 * tests then check which signed messages a follower applies and what a leader streams.
 */
package com.welviren.player.sync

import com.welviren.player.TestServer
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.storeSession
import com.welviren.player.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** This device is "b" (LanSyncManager); the other device "a" is a plain WebRtcTransport. */
@RunWith(RobolectricTestRunner::class)
class LanSyncTest {
    private val server = TestServer()
    private val key = "loc-key"
    /**
     * Rates passed to PlaybackEngine's rateHandler.
     */
    private val rates = CopyOnWriteArrayList<Double>()
    /**
     * Applied LAN ticks recorded as "kind@position".
     */
    private val lanTicks = CopyOnWriteArrayList<String>()
    /**
     * Every message that reaches peer "a" over the data channel.
     */
    private val atPeer = CopyOnWriteArrayList<JSONObject>()
    private lateinit var peer: WebRtcTransport

    @Before
    fun setUp() {
        LanSyncManager.disable()
        storeSession()
        // Answers the lan-sync-event route, so b's role_change reports succeed and can be read
        // back.
        server.json("POST /api/devices/dev-1/lan-sync-event", "{}")
        PlaybackEngine.positionProvider = null
        PlaybackEngine.rateHandler = { rates += it }
        PlaybackEngine.lanTickHandler = { _, position, kind, _ -> lanTicks += "$kind@$position" }
        peer = WebRtcTransport(RuntimeEnvironment.getApplication(), "a", emptyList(),
            onTick = { msg, _ -> atPeer += msg }, onLeaderDead = {},
            onIceUpdate = { _, type, payload -> LanSyncManager.onRemoteSignal("a", type, payload) })
        LanSyncManager.setSignaling(object : LanSyncManager.SyncSignaling {
            override fun emitSignal(toDeviceId: String, type: String, payload: JSONObject) = peer.handleRemoteSignal("b", type, payload)
            override fun emitJoin(locationId: String) {}
            override fun emitLeave() {}
        })
    }

    @After
    fun tearDown() {
        LanSyncManager.disable()
        peer.close()
        PlaybackEngine.rateHandler = null
        PlaybackEngine.lanTickHandler = null
        server.close()
    }

    private fun join(ownScore: Int, peerScore: Int, role: String) {
        val members = listOf(SyncPeer("a", "A", peerScore), SyncPeer("b", "B", ownScore))
        // Both devices are configured members, with the shared key and b's own score.
        LanSyncManager.ensureEnabled("b", SyncConfig("loc-1", lanSyncKey = key, leaderScore = ownScore, members = members))
        // "b" is alone in the room first and leads itself; then "a" joins.
        LanSyncManager.onPeerList("loc-1", members.drop(1))
        waitFor("b alone leads", advanceMs = 20) { LanSyncManager.currentState.role == "leader" }
        LanSyncManager.onPeerList("loc-1", members)
        waitFor("role $role", advanceMs = 20) { LanSyncManager.currentState.role == role }
        waitFor("role_change $role reported") {
            server.received("POST /api/devices/dev-1/lan-sync-event").any {
                // clone() keeps each recorded body readable for the next poll of this waitFor.
                JSONObject(it.body.clone().readUtf8()).run { getString("eventType") == "role_change" && getString("role") == role }
            }
        }
        waitFor("the data channel") { peer.hasOpenChannel() }
    }

    /** A message from "a" as a fresh leader sends it: generation 1, its first election. */
    private fun msg(type: String, position: Long = 0, signKey: String = key) = LanSyncAuth.sign(signKey, JSONObject(mapOf(
        "type" to type, "leaderTime" to ServerClock.nowUtc(), "position" to position, "seq" to 1L, "syncGeneration" to 1L))).toString()

    @Test
    fun followsTheHigherScoredPeerAndAppliesOnlyItsSignedMessages() {
        join(ownScore = 80, peerScore = 90, role = "follower")
        rates.clear()
        // A leader that was already streaming sends ticks with no PREPARE or START first.
        peer.broadcastTick(msg("TICK", 4000))
        waitFor("the streaming leader's TICK", advanceMs = 20) { lanTicks.isNotEmpty() }
        // The TICK signed with "other-key" must be rejected, while the one at 5000 is applied.
        listOf(msg("PREPARE"), msg("START"), msg("TICK", 7777, signKey = "other-key"), msg("TICK", 5000))
            .forEach { peer.broadcastTick(it) }
        waitFor("the signed TICK", advanceMs = 20) { lanTicks.size == 2 }
        // After the clear, exactly two rates are recorded, 0.0 then 1.0, and the rejected tick
        // adds nothing to either list.
        assertEquals(listOf(0.0, 1.0), rates)
        assertEquals(listOf("TICK@4000", "TICK@5000"), lanTicks)
    }

    @Test
    fun leadsWithTheHigherOwnScoreAndStreamsSignedMessages() {
        join(ownScore = 90, peerScore = 80, role = "leader")
        waitFor("PREPARE, START and a TICK at the peer", advanceMs = 20) { atPeer.any { it.optString("type") == "TICK" } }
        // A leader streams PREPARE, then START, then TICKs.
        assertEquals(listOf("PREPARE", "START", "TICK"), atPeer.take(3).map { it.getString("type") })
        // Each streamed message verifies with the shared key and carries the manager's current
        // generation.
        assertTrue(atPeer.all { LanSyncAuth.verify(key, it) && it.getLong("syncGeneration") == LanSyncManager.syncGeneration })
    }
}

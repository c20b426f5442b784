/*
 * Tests LanSyncManager's rules without a real peer: leader election, dropping ticks from older
 * sync generations, LanSyncAuth signatures and the cooldown on handling a dead leader. setUp
 * replaces signaling with a recorder that stores each outgoing signal as "to:type", and sends
 * PlaybackEngine's LAN ticks into a list. disable runs before and after each test, and again
 * before each election, to reset the shared manager.
 */
package com.welviren.player.sync

import com.welviren.player.idleMain
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.waitFor
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LanSyncRulesTest {
    /** Signals this device sends, as "to:type"; nobody answers them. */
    private val signals = CopyOnWriteArrayList<String>()
    /**
     * Positions of the ticks that reached PlaybackEngine's lanTickHandler.
     */
    private val lanTicks = CopyOnWriteArrayList<Long>()

    @Before
    fun setUp() {
        LanSyncManager.disable()
        LanSyncManager.setSignaling(object : LanSyncManager.SyncSignaling {
            override fun emitSignal(toDeviceId: String, type: String, payload: JSONObject) { signals += "$toDeviceId:$type" }
            override fun emitJoin(locationId: String) {}
            override fun emitLeave() {}
        })
        PlaybackEngine.positionProvider = null
        PlaybackEngine.lanTickHandler = { _, position, _, _ -> lanTicks += position }
    }

    @After
    fun tearDown() {
        LanSyncManager.disable()
        PlaybackEngine.lanTickHandler = null
    }

    /** Brings up "b" with [ownScore] among [others] and returns its role. */
    private fun elect(ownScore: Int, vararg others: SyncPeer): String {
        LanSyncManager.disable()
        signals.clear()
        LanSyncManager.ensureEnabled("b", SyncConfig("loc-1", leaderScore = ownScore))
        // The peer list includes "b" itself alongside the others, as the room would report it.
        LanSyncManager.onPeerList("loc-1", others.toList() + SyncPeer("b", "b", ownScore))
        // The role stays "none" until an election has run.
        waitFor("an election", advanceMs = 20) { LanSyncManager.currentState.role != "none" }
        return LanSyncManager.currentState.role
    }

    /** The peer a follower's first signal (offer or request-offer) went to: its leader. */
    private fun followed(): String {
        waitFor("a signal to the leader") { signals.isNotEmpty() }
        return signals.first().substringBefore(':')
    }

    @Test
    fun highestScoreLeadsThenLowerDeviceId() {
        // Equal scores of 80: the lower id "a" leads and b follows it. Against "c" at 80, b has
        // the lower id and leads. 90 beats 80. With "c" at 85, c has the highest score, so b
        // follows c.
        assertEquals("follower", elect(80, SyncPeer("a", "a", 80)))
        assertEquals("a", followed())
        assertEquals("leader", elect(80, SyncPeer("c", "c", 80)))
        assertEquals("leader", elect(90, SyncPeer("a", "a", 80)))
        assertEquals("follower", elect(80, SyncPeer("a", "a", 80), SyncPeer("c", "c", 85)))
        assertEquals("c", followed())
    }

    /**
     * A TICK carrying only its position and syncGeneration.
     */
    private fun tick(gen: Long, position: Long) = JSONObject(mapOf("type" to "TICK", "position" to position, "syncGeneration" to gen))

    @Test
    fun followerDropsOlderGenerationsAndAdoptsNewerOnes() {
        LanSyncManager.ensureEnabled("b", SyncConfig("loc-1"))
        LanSyncManager.syncGeneration = 5
        LanSyncManager.handleTick(JSONObject(mapOf("type" to "START", "syncGeneration" to 5L)), "a")
        // Generation 4 is older than 5 and is dropped; generation 6 is newer, is adopted and is
        // applied (2222). Generation 5 is now older than 6 and is dropped, while the second 6 is
        // applied (4444).
        LanSyncManager.handleTick(tick(4, 1111), "a")
        LanSyncManager.handleTick(tick(6, 2222), "a")
        LanSyncManager.handleTick(tick(5, 3333), "a")
        LanSyncManager.handleTick(tick(6, 4444), "a")
        idleMain()
        assertEquals(listOf(2222L, 4444L), lanTicks)
        assertEquals(6L, LanSyncManager.syncGeneration)
    }

    @Test
    fun signaturesNeedTheLocationKeyAndUntouchedFields() {
        val plain = JSONObject(mapOf("type" to "TICK", "position" to 1000L, "seq" to 3L))
        // With a null or empty key, verification accepts an unsigned message.
        assertTrue(LanSyncAuth.verify(null, plain) && LanSyncAuth.verify("", plain))
        val signed = LanSyncAuth.sign("k1", plain)
        assertTrue(LanSyncAuth.verify("k1", signed))
        assertFalse(LanSyncAuth.verify("k2", signed))
        // Once a key is set, an unsigned message fails, and so does a signed one whose position
        // was changed after signing.
        assertFalse(LanSyncAuth.verify("k1", plain))
        assertFalse(LanSyncAuth.verify("k1", JSONObject(signed.toString()).put("position", 1001L)))
    }

    @Test
    fun leaderDeadIsHandledAtMostOncePerCooldown() {
        elect(80, SyncPeer("a", "a", 80))
        followed()
        signals.clear()
        // The first call sends one request-offer to the leader "a".
        LanSyncManager.onLeaderDead()
        waitFor("a retry to the leader") { signals.size == 1 }
        // This second call falls inside the cooldown and sends nothing; the real 1.6 s sleep
        // outlasts the cooldown, so the third call sends again.
        LanSyncManager.onLeaderDead()
        Thread.sleep(1600)
        LanSyncManager.onLeaderDead()
        waitFor("a retry after the cooldown") { signals.size >= 2 }
        // Exactly two request-offers, both to "a": the call inside the cooldown added none.
        assertEquals(listOf("a:request-offer", "a:request-offer"), signals)
    }
}

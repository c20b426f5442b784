package com.welviren.player.sync

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.welviren.player.network.LanSyncEventRequest
import com.welviren.player.network.NetworkModule
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.storage.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * LAN leader/follower sync over WebRTC DataChannel.
 *
 * Topology:
 *  - Leader = top candidate of the election
 *  - Followers = everyone else
 *
 * Architecture:
 *  - WebRTC signals are relayed through [SyncSignaling].
 *  - Sync messages (PREPARE / START / TICK / LOOP) are signed and sent over
 *    the DataChannels.
 *
 * Sync pipeline:
 *  - Leader streams TICKs every tickIntervalMs (16ms by default).
 *  - Followers measure drift from the leader's playback position and pass
 *    ticks on to PlaybackEngine.
 *
 * Leader election:
 *  Deterministic — candidates are sorted by (leaderScore DESC, deviceId ASC);
 *  the top candidate leads.
 *
 * Leader loss:
 *  Each follower watches inbound ticks. When they stop, [onLeaderDead] retries
 *  the DataChannel to the current leader without changing roles.
 *
 * Generations:
 *  Every leadership change increments `syncGeneration`; followers drop ticks
 *  from older generations.
 */
object LanSyncManager {

    private const val TAG = "LanSyncManager"

    /** Lower bound of the missed-tick timeout. */
    private const val MIN_LEADER_TIMEOUT_MS = 5000L

    /**
     * Quiet period after the last member update before an election runs.
     */
    private const val PEER_LIST_DEBOUNCE_MS = 400L
    /** Number of tick intervals without a tick before the leader is considered dead. */
    private const val MISSED_TICKS_BEFORE_DEAD = 8
    /**
     * Minimum spacing between two handled leader-dead events.
     */
    private const val LEADER_DEAD_COOLDOWN_MS = 1500L
    /**
     * How long a new follower may wait for its first tick or an open channel.
     */
    private const val WEBRTC_CONNECT_TIMEOUT_MS = 45_000L

    // Signaling channel used to join/leave the location and relay WebRTC signals.
    interface SyncSignaling {
        fun emitSignal(toDeviceId: String, type: String, payload: JSONObject)
        fun emitJoin(locationId: String)
        fun emitLeave()
    }


    private var myDeviceId = ""
    private var config: SyncConfig? = null
    private var transport: WebRtcTransport? = null
    private var signaling: SyncSignaling? = null
    private var heartbeatCallback: (() -> Unit)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /** Main-thread handler for tick processing and leader broadcasts. */
    internal val mainHandler = Handler(Looper.getMainLooper())
    private var appContext: Context? = null

    // State
    private var isLeader = false  // default false — never start broadcasting before election confirms us as leader
    private var lastTickTime = 0L
    private var lastJsTickMs = 0L  // follower→PlaybackEngine rate-limit (20 Hz cap)
    private var currentDriftMs = 0L
    private var currentRole = "none"
    private var leaderDeviceId: String? = null
    /** Incremented on each leadership change; followers drop ticks from older generations. */
    internal var syncGeneration = 0L
    internal var tickSeq = 0L
    private var ticksReceived = 0
    /**
     * Insertion order has no effect on the election, because candidateIds() sorts.
     */
    private val peers = LinkedHashMap<String, SyncPeer>()
    private var lastPeerSignature = ""
    private var lastReportedRole = ""

    private var leaderJob: Job? = null
    private var watchdogJob: Job? = null
    private var connectionWatchdogJob: Job? = null
    private var peerListJob: Job? = null
    private var lastReportTime = 0L
    /** Set while a forced re-election is pending. */
    @Volatile private var reElectionInProgress = false
    @Volatile private var electing = false
    /** Peers excluded from leader candidacy. */
    private val skippedLeaders = mutableSetOf<String>()

    val currentState: LanSyncState
        get() = LanSyncState(currentRole, currentDriftMs)

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    fun setSignaling(signaling: SyncSignaling) {
        this.signaling = signaling
    }

    fun setHeartbeatCallback(callback: (() -> Unit)?) {
        heartbeatCallback = callback
    }

    /**
     * Idempotent variant of enable(): when the room and device are unchanged and
     * a transport exists, it only refreshes the config and re-seeds peers from
     * [SyncConfig.members]; otherwise it brings sync up through enable().
     */
    @Synchronized
    fun ensureEnabled(deviceId: String, syncConfig: SyncConfig) {
        if (
            config?.locationId == syncConfig.locationId &&
            myDeviceId == deviceId &&
            transport != null
        ) {
            // Keep the previous lanSyncKey when the new config omits it.
            val mergedKey = syncConfig.lanSyncKey ?: config?.lanSyncKey
            // Config fields other than the key come from the new config.
            config = syncConfig.copy(lanSyncKey = mergedKey)
            // An empty member list leaves the known peers unchanged rather than clearing them.
            if (syncConfig.members.isNotEmpty()) {
                onPeerList(syncConfig.locationId, syncConfig.members)
            }
            return
        }
        enable(deviceId, syncConfig)
    }

    /** Enable sync. */
    @Synchronized
    fun enable(deviceId: String, syncConfig: SyncConfig) {
        // Without init() this call does nothing.
        val ctx = appContext ?: return
        if (
            config?.locationId == syncConfig.locationId &&
            myDeviceId == deviceId &&
            transport != null
        ) {
            // This cannot recurse: ensureEnabled only calls back into enable() when this same
            // condition is false.
            ensureEnabled(deviceId, syncConfig)
            return
        }
        // When reached, transport is null, so sameRoom keeps the signaling room and only resets
        // roles and jobs without emitLeave(). A different room or device gets a full disable().
        val sameRoom = config?.locationId == syncConfig.locationId && myDeviceId == deviceId
        if (sameRoom) {
            softResetTransport()
        } else {
            disable()
        }
        myDeviceId = deviceId
        config = syncConfig

        WebRtcTransport.ensureInitialized(ctx)
        transport = createTransport(ctx, syncConfig)

        // Join the location's signaling room.
        signaling?.emitJoin(syncConfig.locationId)
    }

    /** Full teardown — switch room/disable sync. */
    @Synchronized
    fun disable() {
        isLeader = false
        leaderDeviceId = null
        currentRole = "none"
        currentDriftMs = 0L

        cancelSyncJobs()
        transport?.close(closeChannels = true)
        transport = null
        // emitLeave() is sent after the transport is closed; forceElection() and
        // softResetTransport() never send it.
        signaling?.emitLeave()
        peers.clear()
        lastTickTime = 0L
        lastPeerSignature = ""
        lastReportedRole = ""
        skippedLeaders.clear()
        reElectionInProgress = false
    }

    /**
     * Rebuild the WebRTC transport and re-run the election with the current
     * member roster.
     *
     * Unlike disable(), does NOT emitLeave() — the device is still in the room.
     */
    @Synchronized
    fun forceElection() {
        val cfg = config ?: return // sync not enabled yet
        if (myDeviceId.isEmpty()) return
        // Never started, so there is nothing to reset yet.
        if (currentRole == "none" && transport == null) {
            // Not started yet: bring sync up normally.
            enable(myDeviceId, cfg)
            return
        }

        reElectionInProgress = true
        lastPeerSignature = ""
        skippedLeaders.clear()

        // Keep the signaling room; rebuild the WebRTC transport.
        softResetTransport()
        // config is only ever set after enable() has checked appContext, so the !! holds once
        // config is non-null.
        transport = createTransport(appContext!!, cfg)
        signaling?.emitJoin(cfg.locationId)

        // With no known peers no election is scheduled here, and reElectionInProgress stays true
        // until a later peer list triggers one.
        if (peers.isNotEmpty()) scheduleElection()
    }

    /** Reset the follower's received-tick counter. */
    fun resetFollowerSync() {
        ticksReceived = 0
    }

    /**
     * Leader only: broadcast a LOOP message so followers restart their loop
     * at [startEpochMs] (or now, if not positive).
     */
    fun onLocalLoopRestart(startEpochMs: Long) {
        if (!isLeader) return
        // A non-positive startEpochMs means "restart now".
        val epoch = if (startEpochMs > 0L) startEpochMs else ServerClock.nowUtc()
        val loop = JSONObject(mapOf(
            "type" to "LOOP",
            "leaderTime" to ServerClock.nowUtc(),
            "startEpoch" to epoch,
            "position" to 0L,
            "seq" to tickSeq++,
            "syncGeneration" to syncGeneration
        ))
        emitLan(loop)
        Log.i(TAG, "Loop restart sent epoch=$epoch")
    }

    /** Re-join the signaling room of the current location. Safe to call repeatedly. */
    fun rejoinSignaling() {
        val locationId = config?.locationId ?: return
        if (myDeviceId.isEmpty()) return
        signaling?.emitJoin(locationId)
    }

    /**
     * Called with the current member list of the location.
     *
     * When this device already has an open channel in its role, it only opens
     * channels to the relevant peers; otherwise an election is scheduled, debounced
     * by 400ms so a burst of member updates runs a single election.
     */
    @Synchronized
    fun onPeerList(locationId: String, peerList: List<SyncPeer>) {
        val cfg = config ?: return
        if (locationId != cfg.locationId) return

        peers.clear()
        peerList.forEach {
            // The room's peer list carries no scores; the configured members do.
            if (it.deviceId != myDeviceId) peers[it.deviceId] = cfg.members.firstOrNull { m -> m.deviceId == it.deviceId } ?: it
        }
        // A skipped peer becomes a leader candidate again as soon as it shows up in a fresh member
        // list.
        skippedLeaders.removeAll { peers.containsKey(it) }

        val signature = candidateIds().joinToString(",")
        lastPeerSignature = signature

        val t = transport
        // The fast path needs both an open channel and a settled role. Otherwise the roster change
        // goes through a debounced election.
        if (t != null && t.hasOpenChannel() && (isLeader || currentRole == "follower")) {
            if (isLeader) {
                // Open a channel to any new follower the moment it joins the room.
                peers.keys.forEach { transport?.ensurePeer(it) }
            } else {
                leaderDeviceId?.let { transport?.ensurePeer(it) }
            }
            return
        }

        scheduleElection()
    }

    /** Called when a WebRTC signal from another device is relayed to us. */
    @Synchronized
    @Throws(JSONException::class)
    fun onRemoteSignal(fromDeviceId: String, type: String, payload: JSONObject) {
        if (fromDeviceId.isNotEmpty() &&
            !peers.containsKey(fromDeviceId) && fromDeviceId != myDeviceId
        ) {
            // An unknown sender is added under its own id as name. The shouldYieldTo check falls
            // back to score 80 if the entry is missing.
            peers[fromDeviceId] = SyncPeer(fromDeviceId, fromDeviceId)
        }
        // The sender is registered before the yield check, so shouldYieldTo can find it in peers.
        transport?.handleRemoteSignal(fromDeviceId, type, payload)

        // Yield leadership to a signalling peer that outranks us.
        if (isLeader && fromDeviceId.isNotEmpty() &&
            shouldYieldTo(fromDeviceId) && !skippedLeaders.contains(fromDeviceId)
        ) {
            Log.i(TAG, "Yielding leadership to $fromDeviceId")
            lastPeerSignature = ""
            // Clearing isLeader also ends the leader loop, which checks isLeader on every pass, so
            // TICK broadcasts stop before the new election runs.
            isLeader = false
            currentRole = "none"
            scheduleElection()
        }
    }

    // ─── Election ─────────────────────────────────────────────────────────────

    private fun softResetTransport() {
        cancelSyncJobs()
        transport?.close(closeChannels = true)
        transport = null
        isLeader = false
        leaderDeviceId = null
        currentRole = "none"
        currentDriftMs = 0L
        lastTickTime = 0L
    }

    private fun scheduleElection() {
        // Cancelling the pending job makes each call restart the 400 ms wait. Only the last call
        // in a burst elects, and it runs on Dispatchers.IO, not the main thread; the lock on this
        // object keeps peer lists, signals and ticks from changing peers and transport meanwhile.
        peerListJob?.cancel()
        peerListJob = scope.launch {
            delay(PEER_LIST_DEBOUNCE_MS)
            electLeaderIfNeeded()
        }
    }

    private fun createTransport(ctx: Context, syncConfig: SyncConfig): WebRtcTransport =
        WebRtcTransport(
            context = ctx,
            myDeviceId = myDeviceId,
            iceServers = syncConfig.iceServers,
            onTick = { tick, fromPeerId -> handleTick(tick, fromPeerId) },
            onLeaderDead = { deadId ->
                if (!isLeader && deadId == leaderDeviceId) {
                    // Only followers react, and only to loss of the leader they currently follow.
                    onLeaderDead()
                }
            },
            onIceUpdate = { to, type, payload -> signaling?.emitSignal(to, type, payload) }
        )

    /** Missed-tick window before a follower declares the leader dead. */
    internal fun missedTickTimeoutMs(): Long {
        // Never below 5000 ms. With tickIntervalMs 16, eight missed ticks are 128 ms, so the 5000
        // ms floor wins. With tickIntervalMs 1000 the window is 8000 ms. A configured
        // leaderTimeoutMs of 3000 still yields 5000, and only a larger configured value can raise
        // it.
        val intervalMs = config?.tickIntervalMs ?: 16L
        return (config?.leaderTimeoutMs ?: MIN_LEADER_TIMEOUT_MS).coerceAtLeast(
            (MISSED_TICKS_BEFORE_DEAD * intervalMs).coerceAtLeast(MIN_LEADER_TIMEOUT_MS)
        )
    }

    /** All candidate peer IDs (self + peers) with deterministic leader election. */
    private fun candidateIds(): List<String> =
        (listOf(SyncPeer(myDeviceId, myDeviceId, leaderScore = config?.leaderScore ?: 80)) + peers.values)
            .filter { it.deviceId !in skippedLeaders }
            // Highest leaderScore leads; lower deviceId breaks ties deterministically.
            .sortedWith(compareByDescending<SyncPeer> { it.leaderScore }.thenBy { it.deviceId })
            .map { it.deviceId }

    /** True if [otherId] outranks us in the election (should take leadership). */
    private fun shouldYieldTo(otherId: String): Boolean {
        val myScore = config?.leaderScore ?: 80
        val theirScore = peers[otherId]?.leaderScore ?: 80
        if (theirScore != myScore) return theirScore > myScore
        // Same tie-break as candidateIds(): plain String comparison, so among equal scores "a"
        // outranks "b".
        return otherId < myDeviceId
    }

    @Synchronized
    internal fun electLeaderIfNeeded() {
        val candidates = candidateIds()
        // Self is always in the list, so this only happens when self is skipped too. Clearing
        // skippedLeaders makes every device eligible at the next election.
        if (candidates.isEmpty()) {
            skippedLeaders.clear()
            return
        }

        val newLeader = candidates.first()
        val newSignature = candidates.joinToString(",")

        // Skip re-election if the role already matches the winner, or if the
        // current role is healthy (leader with an open channel, follower with
        // fresh ticks or an open channel).
        val leaderIsFresh = lastTickTime > 0 && (System.currentTimeMillis() - lastTickTime) <= missedTickTimeoutMs()
        val transportAlive = transport?.hasOpenChannel() == true
        val roleCorrectAndTransportAlive =
            (newLeader == myDeviceId && isLeader && currentRole == "leader" && transportAlive) ||
            (newLeader != myDeviceId && currentRole == "follower" && leaderDeviceId == newLeader && (leaderIsFresh || transportAlive))
        // Unlike roleCorrectAndTransportAlive, this does not check channel or tick health. A
        // matching leader and role alone skip the rebuild.
        val candidateSetUnchanged = newLeader == leaderDeviceId &&
            ((newLeader == myDeviceId && isLeader && currentRole == "leader") ||
             (newLeader != myDeviceId && currentRole == "follower"))

        if (candidateSetUnchanged || roleCorrectAndTransportAlive) {
            lastPeerSignature = newSignature
            reElectionInProgress = false
            if (newLeader == myDeviceId) {
                candidates.filter { it != myDeviceId }.forEach { transport?.ensurePeer(it) }
            } else {
                transport?.ensurePeer(newLeader)
            }
            return
        }

        // Leadership is changing — new sync generation so followers drop stale ticks.
        lastPeerSignature = newSignature
        // Generations change only here, so a roster change that keeps the same leader never
        // invalidates in-flight ticks.
        syncGeneration++
        // A new leader holds its ticks until its START; a new follower opens the barrier again in
        // becomeFollower() and holds ticks only between a PREPARE and its START.
        barrierReady = false
        val followerIds = candidates.filter { it != myDeviceId }
        electLeader(newLeader, followerIds)
    }

    /**
     * Starts true, so before the first election a follower applies TICKs without waiting for
     * START.
     */
    @Volatile
    private var barrierReady = true

    private fun electLeader(newLeader: String, followerIds: List<String>) {
        // Serialize election — only one can run at a time.
        if (electing) return
        electing = true
        try {
            val cfg = config ?: return
            // If we're already in the correct role with a transport, just refresh peers.
            val alreadyCorrect = transport != null && newLeader == leaderDeviceId &&
                ((newLeader == myDeviceId && isLeader) ||
                 (newLeader != myDeviceId && currentRole == "follower"))
            if (alreadyCorrect) {
                if (newLeader == myDeviceId) followerIds.forEach { transport?.ensurePeer(it) }
                else transport?.ensurePeer(newLeader)
                reElectionInProgress = false
                return
            }
            softResetTransport()
            transport = createTransport(appContext!!, cfg)
            // Set after softResetTransport(), which nulls leaderDeviceId.
            leaderDeviceId = newLeader

            if (newLeader == myDeviceId) {
                becomeLeader(followerIds)
            } else {
                becomeFollower()
            }
            reElectionInProgress = false
        } finally {
            electing = false
        }
    }

    // ─── Leader Mode ──────────────────────────────────────────────────────────

    private fun becomeLeader(followerIds: List<String>) {
        isLeader = true
        currentRole = "leader"
        currentDriftMs = 0L
        reportRoleChange("leader")

        followerIds.forEach { transport?.ensurePeer(it) }

        // Wait for the first open channel, send PREPARE, then START 200ms later,
        // then stream TICKs every tick interval.
        leaderJob = scope.launch {
            // Once a channel has been seen, the loop never waits for one again. Later ticks are
            // sent even if every channel has closed.
            var channelSeen = false
            var warmStarted = false
            while (isActive && isLeader) {
                if (!channelSeen) {
                    val open = transport?.hasOpenChannel() == true
                    if (!open) {
                        delay(50)
                        continue
                    }
                }
                channelSeen = true
                if (!warmStarted) {
                    warmStarted = true
                    mainHandler.post {
                        emitLan(JSONObject(mapOf(
                            "type" to "PREPARE",
                            "leaderTime" to ServerClock.nowUtc(),
                            "seq" to tickSeq++,
                            "syncGeneration" to syncGeneration
                        )))
                    }
                    // START follows PREPARE by at least 200 ms. barrierReady is set before START
                    // is posted so ticks may follow right away.
                    delay(200) // give followers time to pause before START
                    barrierReady = true
                    mainHandler.post {
                        emitLan(JSONObject(mapOf(
                            "type" to "START",
                            "leaderTime" to ServerClock.nowUtc(),
                            "seq" to tickSeq++,
                            "syncGeneration" to syncGeneration
                        )))
                    }
                    continue
                }
                if (!barrierReady) {
                    delay(config?.tickIntervalMs ?: 16L)
                    continue
                }
                // The tick is built on the main thread, so the playback position is read there.
                // delay() runs after posting, so ticks are at least one interval apart.
                mainHandler.post { broadcastTick() }
                delay(config?.tickIntervalMs ?: 16L)
            }
        }
    }

    // ─── Follower Mode ────────────────────────────────────────────────────────

    private fun becomeFollower() {
        isLeader = false
        currentRole = "follower"
        currentDriftMs = 0L
        ticksReceived = 0
        // Each device counts its own elections: take the new leader's generation from its messages.
        syncGeneration = 0L
        // Only a PREPARE closes the barrier again: a leader that is already streaming sends no new
        // START to a device that joins late.
        barrierReady = true
        reportRoleChange("follower")

        // Reset tick window so the timeout clock starts from role change, not stale data.
        lastTickTime = 0L
        PlaybackEngine.setPlaybackRate(1.0)

        // Open DataChannel to hear the leader's ticks.
        leaderDeviceId?.let { transport?.ensurePeer(it) }

        // Connection watchdog: if neither a tick nor an open channel arrives
        // within the connect timeout, treat the leader as dead.
        connectionWatchdogJob = scope.launch {
            delay(WEBRTC_CONNECT_TIMEOUT_MS)
            // Fires only if no tick was ever received since becoming follower and no channel is
            // open.
            if (currentRole == "follower" && lastTickTime == 0L) {
                val open = transport?.hasOpenChannel() == true
                if (!open) {
                    Log.w(TAG, "WebRTC connect timeout — re-electing")
                    onLeaderDead()
                }
            }
        }

        // Declare the leader dead once ticks stop for longer than missedTickTimeoutMs().
        watchdogJob = scope.launch {
            // Timeout and poll interval are read once, so config changes apply only from the next
            // role change.
            val timeout = missedTickTimeoutMs()
            val pollMs = config?.tickIntervalMs ?: 16L

            while (isActive && currentRole == "follower") {
                delay(pollMs)
                if (lastTickTime == 0L) continue
                val silentMs = System.currentTimeMillis() - lastTickTime
                if (silentMs > timeout) {
                    // The watchdog exits after one leader-dead event, even if the cooldown ignored
                    // the call. It does not restart until becomeFollower() runs again.
                    onLeaderDead()
                    break
                }
            }
        }
    }

    // ─── Tick Broadcast / Receive ─────────────────────────────────────────────

    /** Signs [obj] and sends it over all open DataChannels. */
    internal fun emitLan(obj: JSONObject) {
        val t = transport ?: return
        // Messages are silently dropped while no transport exists.
        val signed = LanSyncAuth.sign(config?.lanSyncKey, obj).toString()
        t.broadcastTick(signed)
    }

    internal fun broadcastTick() {
        val tick = JSONObject(mapOf(
            "type" to "TICK",
            "leaderTime" to ServerClock.nowUtc(),
            "position" to PlaybackEngine.getCurrentPositionMs(),
            "seq" to tickSeq++,
            "syncGeneration" to syncGeneration
        ))
        emitLan(tick)
    }

    /**
     * Handle a sync message received over a DataChannel.
     * Processing runs on the main thread; the transport callback returns immediately.
     */
    internal fun handleTick(tick: JSONObject, fromPeerId: String) {
        mainHandler.post {
            try {
                handleTickOnMain(tick, fromPeerId)
            } catch (e: Exception) {
                // Failures are logged and the message is discarded; no exception reaches the
                // transport.
                Log.w(TAG, "Tick handling failed: ${e.message}")
            }
        }
    }

    @Synchronized
    private fun handleTickOnMain(tick: JSONObject, fromPeerId: String) {
        // Verification happens before any state change, so a rejected message adds no peer and
        // refreshes no clock.
        if (!LanSyncAuth.verify(config?.lanSyncKey, tick)) {
            Log.w(TAG, "Rejected unsigned or bad MAC tick")
            return
        }
        if (fromPeerId.isNotEmpty() && fromPeerId != myDeviceId && !peers.containsKey(fromPeerId)) {
            peers[fromPeerId] = SyncPeer(fromPeerId, fromPeerId)
        }
        // The first tick proves the connection; stop the connect watchdog.
        if (lastTickTime == 0L) {
            connectionWatchdogJob?.cancel()
        }
        // Any verified message refreshes the silence clock, including PREPARE, START and LOOP, and
        // on the leader as well. A message that fails verification never counts as a sign of life.
        lastTickTime = System.currentTimeMillis()
        if (ticksReceived == 0) {
            Log.i(TAG, "First LAN tick from $fromPeerId type=${tick.optString("type")}")
        }
        ticksReceived++

        if (isLeader) return

        // Follower: drop ticks from older generations, follow newer ones.
        val gen = tick.optLong("syncGeneration", -1L)
        // Messages without a syncGeneration read as -1 and are never dropped. Older generations
        // are dropped, and a newer one is adopted so later ticks from that generation pass.
        if (gen >= 0L && gen < syncGeneration) return
        if (gen > syncGeneration) syncGeneration = gen

        // A message without a type is treated as a TICK.
        val type = tick.optString("type", "TICK")
        when (type) {
            "PREPARE" -> {
                barrierReady = false
                PlaybackEngine.setPlaybackRate(0.0)
                return
            }
            "START" -> {
                barrierReady = true
                PlaybackEngine.setPlaybackRate(1.0)
                return
            }
        }
        // Only TICK is held back by the barrier; LOOP still goes through while barrierReady is
        // false.
        if (!barrierReady && type == "TICK") return

        val leaderTime = tick.optLong("leaderTime", ServerClock.nowUtc())

        if (type == "LOOP") {
            val epoch = tick.optLong("startEpoch", leaderTime)
            // A loop restart resets the first-tick log and drift, and it restarts the 200 ms push
            // window.
            ticksReceived = 0
            currentDriftMs = 0L
            PlaybackEngine.setPlaybackRate(1.0)
            lastJsTickMs = System.currentTimeMillis()
            PlaybackEngine.onLanTick(leaderTime, 0L, "LOOP", epoch)
            return
        }

        val leaderPosition = tick.optLong("position", 0L)
        // A positive value means this follower is ahead. For example, local 10_120 against leader
        // 10_000 gives +120, which exceeds the default 80 ms threshold and is pushed at once. The
        // leader position is used as received, without any allowance for transit time.
        currentDriftMs = PlaybackEngine.getCurrentPositionMs() - leaderPosition

        val absDrift = Math.abs(currentDriftMs)
        val threshold = config?.nudgeThresholdMs ?: 80L
        val now = System.currentTimeMillis()
        // Always push when drift warrants correction; otherwise cap to ~20 Hz.
        if (absDrift >= threshold || now - lastJsTickMs >= 200L) {
            lastJsTickMs = now
            PlaybackEngine.onLanTick(leaderTime, leaderPosition, "TICK", startEpoch = 0L)
        }

        reportSyncEventIfNeeded(currentDriftMs, threshold)
    }

    private fun reportRoleChange(role: String) {
        // Each role is reported once per change; disable() clears the memory so the next role is
        // reported again.
        if (role == lastReportedRole) return
        lastReportedRole = role
        scope.launch {
            try {
                val ctx = appContext!!
                // Without a stored device row nothing is reported. Failures are only logged and
                // never retried.
                val info = AppDatabase.get(ctx).deviceDao().getDevice() ?: return@launch
                NetworkModule.api.reportLanSyncEvent(
                    info.deviceId,
                    LanSyncEventRequest(eventType = "role_change", role = role)
                )
            } catch (e: Exception) {
                Log.w(TAG, "Failed to report role change: ${e.message}")
            }
        }
    }

    private fun reportSyncEventIfNeeded(drift: Long, thresholdMs: Long) {
        val now = System.currentTimeMillis()
        // At most one drift report per 30 s, and only while drift is at or above the threshold.
        if (Math.abs(drift) < thresholdMs || now - lastReportTime < 30000L) return
        lastReportTime = now
        scope.launch {
            try {
                val ctx = appContext!!
                val info = AppDatabase.get(ctx).deviceDao().getDevice() ?: return@launch
                NetworkModule.api.reportLanSyncEvent(
                    info.deviceId,
                    LanSyncEventRequest(
                        eventType = "drift",
                        role = currentRole,
                        driftMs = drift.toInt()
                    )
                )
            } catch (e: Exception) {
                Log.w(TAG, "Failed to report drift: ${e.message}")
            }
        }
    }

    /**
     * Fired when no tick has arrived for too long (or the leader's channel drops).
     *
     * Roles are not changed here: the tick clock is cleared and, unless a
     * channel is still open, the DataChannel to the current leader is retried.
     * Calls within LEADER_DEAD_COOLDOWN_MS of the previous one are ignored.
     */
    internal fun onLeaderDead() {
        val now = System.currentTimeMillis()
        // lastLeaderDeadMs starts at 0, so the first call always passes; later calls within 1500
        // ms are ignored.
        if (now - lastLeaderDeadMs < LEADER_DEAD_COOLDOWN_MS) return
        lastLeaderDeadMs = now

        val failedLeaderId = leaderDeviceId
        if (!failedLeaderId.isNullOrEmpty() && failedLeaderId != myDeviceId) {
            Log.w(TAG, "Leader $failedLeaderId lost — keeping WebRTC, retrying ticks")
        }

        // With lastTickTime at 0, silence is no longer timed until a tick arrives again.
        lastTickTime = 0L

        // If the channel is still open, ticks may just be late — do not tear down.
        if (transport?.hasOpenChannel() == true) return

        // Retry the DataChannel to the current leader.
        leaderDeviceId?.let { transport?.ensurePeer(it) }
    }
    private var lastLeaderDeadMs = 0L

    private fun cancelSyncJobs() {
        peerListJob?.cancel()
        leaderJob?.cancel()
        watchdogJob?.cancel()
        connectionWatchdogJob?.cancel()
    }
}

/*
 * Maintains WebRTC data channels to other devices for LAN sync, and exchanges offers, answers and
 * ICE candidates through a signalling callback supplied by the caller. Public calls post their
 * work to one daemon worker thread, which makes every change to the peers map and each peer's
 * pending ICE list. WebRTC callbacks pass through each Peer's current check, so a replaced or
 * closed peer cannot act. Incoming channel messages are parsed as JSON and handed to onTick with
 * the sender id. A closed channel or a failed ICE connection drops the peer and reports its id to
 * onLeaderDead.
 */
package com.welviren.player.sync

import android.content.Context
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * One WebRTC DataChannel ("sync") per peer; signals go out through [onIceUpdate] and come in
 * through [handleRemoteSignal].
 *
 * Offer rule: the side with the lower device id offers; the higher side's [ensurePeer] sends a
 * "request-offer" signal instead, which makes the lower side (re)offer.
 *
 * Peer bookkeeping runs on one worker thread; WebRTC callbacks arrive on WebRTC's own threads.
 */
class WebRtcTransport(
    context: Context,
    private val myDeviceId: String,
    iceServers: List<String>,
    private val onTick: (JSONObject, String) -> Unit,
    private val onLeaderDead: (String) -> Unit,
    private val onIceUpdate: (toDeviceId: String, type: String, payload: JSONObject) -> Unit,
) {
    companion object {
        private const val TAG = "WebRtcTransport"
        private const val CHANNEL_LABEL = "sync"
        /** A connection that is not open after this long is given up and negotiated afresh. */
        private const val OFFER_GRACE_MS = 10_000L

        /**
         * Shared by every transport in the process; it stays null if initialization failed, and
         * newPeer then refuses to create peers.
         */
        @Volatile private var factory: PeerConnectionFactory? = null

        /** Loads the native library and creates the shared factory, once per process. */
        @Synchronized
        fun ensureInitialized(context: Context) {
            // @Synchronized on the companion, together with this check, makes the native load
            // happen at most once after it succeeds; after a failure, every later call tries
            // again.
            if (factory != null) return
            try {
                val app = context.applicationContext ?: context
                val options = PeerConnectionFactory.InitializationOptions.builder(app)
                PeerConnectionFactory.initialize(options.createInitializationOptions())
                factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
            } catch (t: Throwable) {
                Log.e(TAG, "WebRTC init failed: ${t.message}")
            }
        }
    }

    private val rtcConfig = PeerConnection.RTCConfiguration(
        iceServers.map { PeerConnection.IceServer.builder(it).createIceServer() }
    )
    private val peers = ConcurrentHashMap<String, Peer>()
    /**
     * A single thread serializes all peer bookkeeping; as a daemon thread it never keeps the
     * process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, TAG).apply { isDaemon = true }
    }
    /**
     * Checked both before a task is queued and inside each queued task, so tasks still queued when
     * close runs do nothing.
     */
    @Volatile private var closed = false

    init {
        ensureInitialized(context)
    }

    /** Opens a channel to [deviceId] unless one exists (or is being negotiated). */
    fun ensurePeer(deviceId: String) = post {
        // An empty id or this device's own id never gets a connection.
        if (deviceId.isEmpty() || deviceId == myDeviceId) return@post
        // A peer that is open, or younger than OFFER_GRACE_MS, is left alone; a missing or stale
        // peer is negotiated afresh.
        if (peers[deviceId]?.stale() == false) return@post
        // Plain string comparison decides who offers: with ids "a1" and "b2", "a1" offers and "b2"
        // asks it to.
        if (myDeviceId < deviceId) {
            offer(deviceId)
        } else {
            // The higher side drops its old connection before asking, so the offer that comes back
            // starts from a clean state.
            peers.remove(deviceId)?.dispose(true)
            send(deviceId, "request-offer", JSONObject())
        }
    }

    fun handleRemoteSignal(fromDeviceId: String, type: String, payload: JSONObject) = post {
        try {
            when (type) {
                "request-offer" -> {
                    // The remote has no connection to us, so ours is stale unless it is a fresh
                    // offer still in flight.
                    val old = peers[fromDeviceId]
                    // inFlight means a connection created less than 10 s ago that is not open yet;
                    // offering again would dispose it through newPeer while the remote may still
                    // be answering it.
                    val inFlight = old != null && !old.isOpen() && !old.stale()
                    // A request from a lower id is ignored, because the rule gives that side the
                    // offer.
                    if (myDeviceId < fromDeviceId && !inFlight) offer(fromDeviceId)
                }
                "offer" -> answer(fromDeviceId, payload.getString("sdp"))
                "answer" -> takeAnswer(fromDeviceId, payload.getString("sdp"))
                "ice" -> {
                    // Candidates for a peer that is not tracked are dropped.
                    val peer = peers[fromDeviceId] ?: return@post
                    val candidate = IceCandidate(
                        payload.optString("sdpMid"),
                        payload.optInt("sdpMLineIndex"),
                        payload.getString("candidate"),
                    )
                    // WebRTC rejects candidates that arrive before the remote description is set.
                    if (peer.remoteDescriptionSet) peer.pc.addIceCandidate(candidate)
                    else peer.pendingIce.add(candidate)
                }
                else -> Log.w(TAG, "Unknown signal $type from $fromDeviceId")
            }
        } catch (e: JSONException) {
            // A signal missing its sdp or candidate field is logged and dropped, and any existing
            // peer it concerns is left unchanged.
            Log.w(TAG, "Bad $type signal from $fromDeviceId: ${e.message}")
        }
    }

    /** Sends [text] on every open channel. */
    fun broadcastTick(text: String) {
        // Runs on the caller's thread rather than the worker; iterating a ConcurrentHashMap
        // tolerates concurrent changes, and the same byte array is wrapped for each open channel.
        if (closed) return
        val bytes = text.toByteArray(Charsets.UTF_8)
        peers.values.forEach { peer ->
            val ch = peer.channel ?: return@forEach
            try {
                if (ch.state() == DataChannel.State.OPEN) {
                    // false marks the buffer as text rather than binary.
                    ch.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
                }
            } catch (e: IllegalStateException) {
                // Disposed concurrently.
            }
        }
    }

    /**
     * True while at least one peer's channel is open; always false after close.
     */
    fun hasOpenChannel(): Boolean = !closed && peers.values.any { it.isOpen() }

    /**
     * Closes every peer connection; afterwards no callback fires. [closeChannels] also closes each
     * channel first, so the remote sees it end at once.
     */
    @Synchronized
    fun close(closeChannels: Boolean = true) {
        // Disposal is queued behind any pending tasks so that it runs on the worker like every
        // other peer change; those pending tasks see closed and skip. shutdown then lets this last
        // task run while refusing new ones.
        if (closed) return
        closed = true
        worker.execute {
            peers.values.forEach { it.dispose(closeChannels) }
            peers.clear()
        }
        worker.shutdown()
    }

    private fun post(block: () -> Unit) {
        if (closed) return
        try {
            // The inner check covers close being called between queuing and running.
            worker.execute { if (!closed) block() }
        } catch (e: RejectedExecutionException) {
            // Closed concurrently.
        }
    }

    private fun send(to: String, type: String, payload: JSONObject) {
        // No signal goes out after close.
        if (!closed) onIceUpdate(to, type, payload)
    }

    private fun newPeer(id: String): Peer? {
        // Without the shared factory no peer is created, and the calling offer or answer step
        // stops.
        val f = factory ?: run {
            Log.w(TAG, "WebRTC not initialized; no channel to $id")
            return null
        }
        // Any earlier connection to this id is disposed, with its channel closed, before the new
        // peer is stored, so the map holds at most one Peer per id.
        peers.remove(id)?.dispose(true)
        val peer = Peer(id)
        // The Peer is its own PeerConnection.Observer, so callbacks can arrive before it is stored
        // in the map; those see current as false and are ignored.
        peer.pc = f.createPeerConnection(rtcConfig, peer) ?: run {
            Log.w(TAG, "No peer connection for $id")
            return null
        }
        peers[id] = peer
        return peer
    }

    private fun offer(id: String) {
        val peer = newPeer(id) ?: return
        // The offerer creates the channel before createOffer, so the offer describes it; the
        // answerer receives it through onDataChannel.
        peer.attach(peer.pc.createDataChannel(CHANNEL_LABEL, DataChannel.Init()))
        // The chain is createOffer, then setLocal, then setLocalDescription, then an "offer"
        // signal; the remote's reply comes back through takeAnswer.
        val created = peer.sdpObserver("create offer", onCreate = { peer.setLocal(it, "offer") })
        peer.pc.createOffer(created, MediaConstraints())
    }

    private fun answer(id: String, offerSdp: String) {
        val peer = newPeer(id) ?: return
        val created = peer.sdpObserver("create answer", onCreate = { peer.setLocal(it, "answer") })
        // The trailing lambda is onSet: once the offer is set, queued ICE is flushed and the
        // answer is created; its success sets it locally and sends "answer".
        val offerSet = peer.sdpObserver("set offer") {
            peer.remoteSet()
            peer.pc.createAnswer(created, MediaConstraints())
        }
        val sdp = SessionDescription(SessionDescription.Type.OFFER, offerSdp)
        peer.pc.setRemoteDescription(offerSet, sdp)
    }

    private fun takeAnswer(id: String, answerSdp: String) {
        // An answer for a peer that is no longer tracked is ignored.
        val peer = peers[id] ?: return
        val sdp = SessionDescription(SessionDescription.Type.ANSWER, answerSdp)
        peer.pc.setRemoteDescription(peer.sdpObserver("set answer") { peer.remoteSet() }, sdp)
    }

    /** Drops [peer] after its channel closed or its connection failed, and reports it. */
    private fun lost(peer: Peer, why: String) = post {
        // The two-argument remove succeeds only while this exact Peer is mapped, so a peer already
        // replaced or already lost is neither disposed twice nor reported in place of its
        // successor.
        if (!peers.remove(peer.id, peer)) return@post
        Log.w(TAG, "Channel to ${peer.id} $why")
        peer.dispose(true)
        onLeaderDead(peer.id)
    }

    private inner class Peer(val id: String) : PeerConnection.Observer {
        lateinit var pc: PeerConnection
        @Volatile var channel: DataChannel? = null
        /**
         * Start of the grace period that stale() measures.
         */
        val createdAt = System.currentTimeMillis()
        // Only touched on the worker thread.
        var remoteDescriptionSet = false
        val pendingIce = mutableListOf<IceCandidate>()
        /**
         * A Peer is current only while the transport is open and the map still holds this very
         * object for its id; every callback checks this.
         */
        private val current get() = !closed && peers[id] === this

        fun isOpen() = try {
            channel?.state() == DataChannel.State.OPEN
        } catch (e: IllegalStateException) {
            false // disposed concurrently
        }

        /**
         * For example, a peer created at t = 0 that is still not open is not stale at 9 999 ms and
         * is stale from 10 000 ms on; an open peer is never stale.
         */
        fun stale() = !isOpen() && System.currentTimeMillis() - createdAt >= OFFER_GRACE_MS

        fun attach(dc: DataChannel) {
            channel = dc
            dc.registerObserver(object : DataChannel.Observer {
                override fun onBufferedAmountChange(previousAmount: Long) {}

                override fun onStateChange() {
                    // channel !== dc ignores a channel that a later attach has replaced or that
                    // dispose has cleared.
                    if (!current || channel !== dc) return
                    val state = dc.state()
                    if (state == DataChannel.State.OPEN) Log.i(TAG, "Channel to $id open")
                    // A closed channel leads to lost on the worker; the open state is only logged.
                    if (state == DataChannel.State.CLOSED) lost(this@Peer, "closed")
                }

                override fun onMessage(buffer: DataChannel.Buffer) {
                    if (!current) return
                    // Reads exactly the bytes between the buffer's position and its limit, then
                    // decodes them as UTF-8 JSON.
                    val bytes = ByteArray(buffer.data.remaining()).also { buffer.data.get(it) }
                    try {
                        onTick(JSONObject(String(bytes, Charsets.UTF_8)), id)
                    } catch (e: JSONException) {
                        Log.w(TAG, "Non-JSON message from $id")
                    }
                }
            })
        }

        fun setLocal(sdp: SessionDescription, type: String) {
            val payload = JSONObject()
                .put("sdp", sdp.description)
                .put("type", sdp.type.canonicalForm())
            // The signal goes out only after the local description is set, and only if this peer
            // is still current.
            pc.setLocalDescription(sdpObserver("set $type") { send(id, type, payload) }, sdp)
        }

        fun remoteSet() = post {
            // Set on the worker rather than on the WebRTC thread that reported success, so it
            // stays in step with the ice branch of handleRemoteSignal, which reads it there.
            remoteDescriptionSet = true
            pendingIce.forEach { pc.addIceCandidate(it) }
            pendingIce.clear()
        }

        fun dispose(closeChannel: Boolean) {
            val dc = channel
            channel = null
            // The observer is unregistered before dispose, so no state callbacks reach a dropped
            // peer; with closeChannel false the channel goes straight to dispose without close.
            dc?.let { if (closeChannel) it.close(); it.unregisterObserver(); it.dispose() }
            pc.close()
            pc.dispose()
        }

        /** Runs [onCreate] / [onSet] only while this peer is still the current one. */
        fun sdpObserver(
            what: String,
            onCreate: (SessionDescription) -> Unit = {},
            onSet: () -> Unit = {},
        ) = object : SdpObserver {
            // A failed create or set is only logged; the peer stays until stale() lets ensurePeer
            // replace it or a lost channel removes it.
            override fun onCreateSuccess(sdp: SessionDescription) { if (current) onCreate(sdp) }
            override fun onSetSuccess() { if (current) onSet() }
            override fun onCreateFailure(error: String?) = fail(error)
            override fun onSetFailure(error: String?) = fail(error)
            private fun fail(error: String?) { Log.w(TAG, "$what for $id failed: $error") }
        }

        /**
         * Each local candidate is forwarded at once as an "ice" signal; the remote queues it while
         * its remote description is not yet set.
         */
        override fun onIceCandidate(candidate: IceCandidate) {
            if (!current) return
            send(id, "ice", JSONObject()
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)
                .put("candidate", candidate.sdp))
        }

        /**
         * On the answering side the channel arrives here; a channel for a peer that has since been
         * replaced is disposed unused.
         */
        override fun onDataChannel(dc: DataChannel) {
            if (current) attach(dc) else dc.dispose()
        }

        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
            // Only the FAILED state drops the peer; other ICE states, DISCONNECTED included, are
            // ignored.
            if (state == PeerConnection.IceConnectionState.FAILED && current) lost(this, "failed")
        }

        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onRenegotiationNeeded() {}
    }
}

/*
 * Keeps one Socket.IO connection from the player to the backend and turns server events into calls
 * on a CampaignListener, on RemoteCommandHandler, or on LanSyncManager. It also carries LAN sync
 * signaling back out to the server through emitJoin, emitLeave and emitSignal. connect must be
 * called before anything is received or sent. Until then, and after disconnect, every emit is a
 * silent no-op and isConnected returns false. The socket, the device id and the listener live in
 * this single object and are shared by all callers.
 */
package com.welviren.player.network

import android.util.Log
import com.google.gson.Gson
import com.welviren.player.BuildConfig
import com.welviren.player.remote.RemoteCommandHandler
import com.welviren.player.sync.LanSyncManager
import com.welviren.player.sync.SyncConfig
import com.welviren.player.sync.SyncPeer
import io.socket.client.IO
import io.socket.client.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Implements SyncSignaling so LanSyncManager can send join, leave and peer signals over this same
 * socket.
 */
object SocketManager : LanSyncManager.SyncSignaling {
    private const val TAG = "SocketManager"
    private var socket: Socket? = null
    private val gson = Gson()
    /**
     * SupervisorJob keeps a failed delayed task from cancelling later ones, and disconnect does
     * not cancel this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    var listener: CampaignListener? = null

    private var deviceId: String = ""

    /**
     * Calling connect again replaces the old socket. disconnect runs first and strips its
     * handlers, so events are never delivered twice.
     */
    fun connect(organisationId: String, deviceId: String, token: String) {
        disconnect()
        this.deviceId = deviceId
        // Registered before the socket exists, so LanSyncManager always holds this object; emits
        // simply drop while socket is null.
        LanSyncManager.setSignaling(this)
        val opts = IO.Options().apply {
            reconnection = true
            // Jitter: 2–4 s to stagger reconnects across many players
            reconnectionDelay = (2000 + (Math.random() * 2000).toLong())
            reconnectionDelayMax = 15000
            // Retries without a practical limit, backing off from the jittered delay up to 15 s.
            reconnectionAttempts = Int.MAX_VALUE
            // Tries WebSocket first and falls back to HTTP long-polling if it cannot be used.
            transports = arrayOf("websocket", "polling")
            query = "role=device&orgId=$organisationId&deviceId=$deviceId"
            // The token goes in the handshake's auth payload, never in a URL that proxies and logs keep.
            auth = mapOf("token" to token)
        }
        socket = IO.socket(BuildConfig.WS_URL, opts)

        // Fires on the first connection and again on every automatic reconnect, so LAN sync
        // signaling is restored before the listener is told.
        socket!!.on(Socket.EVENT_CONNECT) {
            Log.i(TAG, "WebSocket connected")
            LanSyncManager.rejoinSignaling()
            listener?.onConnectionChanged(true)
        }

        socket!!.on(Socket.EVENT_DISCONNECT) {
            Log.w(TAG, "WebSocket disconnected")
            listener?.onConnectionChanged(false)
        }

        socket!!.on("CAMPAIGN_UPDATE") { args ->
            val payload = parsePayload<CampaignUpdatePayload>(args) ?: return@on
            listener?.onCampaignUpdate(payload)
        }

        socket!!.on("CAMPAIGN_PREPARE") { args ->
            val payload = parsePayload<CampaignPrefetchPayload>(args) ?: return@on
            listener?.onCampaignPrepare(payload)
        }
        socket!!.on("CAMPAIGN_PAUSE") { listener?.onCampaignPause() }
        socket!!.on("CAMPAIGN_RESUME") { listener?.onCampaignResume() }
        socket!!.on("CAMPAIGN_ENDED") { listener?.onCampaignEnded() }

        socket!!.on("FORCE_SYNC") { args ->
            val payload = parsePayload<ForceSyncPayload>(args) ?: return@on
            listener?.onForceSync(payload)
        }

        socket!!.on("TAKE_SCREENSHOT") { args ->
            val json = args.firstOrNull()?.toJsonObject()
            // A blank or absent commandId becomes null, so a "" id is never passed on.
            val commandId = json?.optString("commandId")?.takeIf { it.isNotBlank() }
            RemoteCommandHandler.captureScreenshot(commandId)
        }

        socket!!.on("REBOOT_APP") {
            RemoteCommandHandler.rebootApp()
        }

        socket!!.on("REBOOT_DEVICE") {
            RemoteCommandHandler.rebootDevice()
        }

        socket!!.on("UPDATE_PLAYER") { args ->
            val json = args.firstOrNull()?.toJsonObject()
            // Passes the whole payload, commandId included, as a map next to the extracted id.
            RemoteCommandHandler.updatePlayer(
                json?.optString("commandId")?.takeIf { it.isNotBlank() },
                jsonToMap(json),
            )
        }

        socket!!.on("LAN_SYNC_ENABLED") { args ->
            val cfg = parseSyncConfig(args)
            // If the config cannot be parsed, LAN sync is left in its current state.
            if (cfg != null) {
                LanSyncManager.ensureEnabled(deviceId, cfg)
            }
        }

        socket!!.on("LAN_SYNC_DISABLED") {
            LanSyncManager.disable()
        }

        // Forces a leader election after a short delay.
        socket!!.on("FORCE_ELECTION") {
            // The wait runs in a coroutine on the IO scope, so the socket's event thread is not
            // blocked for 4 s.
            scope.launch {
                delay(4000)
                LanSyncManager.forceElection()
            }
        }
        socket!!.on("SYNC_PEER_LIST") { args ->
            val json = args.firstOrNull()?.toJsonObject() ?: return@on
            val locationId = json.getString("locationId")
            val arr = json.getJSONArray("peers")
            val peers = (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                SyncPeer(
                    p.getString("deviceId"),
                    p.optString("name", p.getString("deviceId")),
                )
            }
            LanSyncManager.onPeerList(locationId, peers)
        }
        socket!!.on("sync:signal") { args ->
            val json = args.firstOrNull()?.toJsonObject() ?: return@on
            val fromDeviceId = json.getString("fromDeviceId")
            val type = json.getString("type")
            val payload = json.getJSONObject("payload")
            // Relays a peer's message to LanSyncManager; only fromDeviceId, type and payload are
            // read.
            LanSyncManager.onRemoteSignal(fromDeviceId, type, payload)
        }

        socket!!.on("ORIENTATION_CHANGE") { args ->
            val json = args.firstOrNull()?.toJsonObject() ?: return@on
            // A payload without an orientation field is treated as "landscape".
            val orientation = json.optString("orientation", "landscape")
            listener?.onOrientationChange(orientation)
        }

        socket!!.on("DEVICE_UNREGISTERED") {
            listener?.onUnregistered()
        }

        socket!!.connect()
    }

    /**
     * The outgoing event names and fields must match what the server expects, as for the incoming
     * sync:signal.
     */
    override fun emitJoin(locationId: String) {
        socket?.emit(
            "sync:join",
            JSONObject().put("locationId", locationId)
        )
    }

    override fun emitLeave() {
        socket?.emit("sync:leave")
    }

    override fun emitSignal(toDeviceId: String, type: String, payload: JSONObject) {
        socket?.emit(
            "sync:signal",
            JSONObject()
                .put("toDeviceId", toDeviceId)
                .put("type", type)
                .put("payload", payload)
        )
    }

    /**
     * Returns null, and logs, if the payload is missing or has no locationId. Fields that are
     * absent fall back to the defaults listed below.
     */
    private fun parseSyncConfig(args: Array<out Any?>): SyncConfig? {
        val json = args.firstOrNull()?.toJsonObject() ?: return null
        return try {
            val iceServers = mutableListOf<String>()
            val arr = json.optJSONArray("iceServers")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    // Only each entry's "urls" string is read; an entry whose urls is an array or
                    // is missing is skipped here.
                    val s = arr.getJSONObject(i).optString("urls")
                    if (s.isNotBlank()) iceServers.add(s)
                }
            }
            SyncConfig(
                json.getString("locationId"),
                json.optLong("lanSyncTickIntervalMs", 16),
                json.optLong("lanSyncNudgeThresholdMs", 80),
                json.optLong("lanSyncSeekThresholdMs", 500),
                json.optLong("lanSyncLeaderTimeoutMs", 48),
                iceServers.ifEmpty { listOf("stun:stun.l.google.com:19302") },
                json.optString("lanSyncKey").takeIf { it.isNotBlank() },
                json.optInt("leaderScore", 80),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse sync config: ${e.message}")
            null
        }
    }

    /**
     * reified lets T::class.java reach Gson; every input is first brought to a JSON string.
     */
    private inline fun <reified T> parsePayload(args: Array<out Any?>): T? {
        val json = args.firstOrNull() ?: return null
        return try {
            gson.fromJson(
                when (json) {
                    is JSONObject -> json.toString()
                    is String -> json
                    else -> gson.toJson(json)
                },
                T::class.java
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse socket payload: ${e.message}")
            null
        }
    }

    /**
     * Turns a socket argument into a JSONObject. A JSONObject is returned as is, a String is
     * parsed, and anything else goes through Gson; any failure yields null.
     */
    private fun Any?.toJsonObject(): JSONObject? {
        return try {
            when (this) {
                is JSONObject -> this
                is String -> JSONObject(this)
                else -> JSONObject(gson.toJson(this))
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Copies only the top level, keeping key order. Nested values stay as org.json types, and JSON
     * null becomes JSONObject.NULL.
     */
    private fun jsonToMap(json: JSONObject?): Map<String, Any>? {
        if (json == null) return null
        val map = linkedMapOf<String, Any>()
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            map[key] = json.get(key)
        }
        return map
    }

    fun disconnect() {
        // LAN sync is disabled while the socket is still set, so shutdown signaling can still be
        // emitted.
        LanSyncManager.disable()
        socket?.disconnect()
        // off() removes every handler registered in connect before the reference is dropped.
        socket?.off()
        socket = null
    }

    fun isConnected(): Boolean = socket?.connected() == true

    /** Explicitly fire the unregistered callback. */
    fun notifyUnregistered() {
        // Lets code outside the socket path report an unregistration through the same callback as
        // DEVICE_UNREGISTERED.
        listener?.onUnregistered()
    }

    /**
     * Callbacks run on the socket client's event dispatch rather than on the main thread;
     * onConnectionChanged follows both connect and disconnect events.
     */
    interface CampaignListener {
        fun onCampaignUpdate(payload: CampaignUpdatePayload)
        fun onCampaignPrepare(payload: CampaignPrefetchPayload)
        fun onCampaignPause()
        fun onCampaignResume()
        fun onCampaignEnded()
        fun onForceSync(payload: ForceSyncPayload)
        fun onOrientationChange(orientation: String)
        fun onConnectionChanged(connected: Boolean)
        fun onUnregistered()
    }
}

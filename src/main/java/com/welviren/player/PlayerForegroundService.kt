/*
 * Runs as a media-playback foreground service. onCreate posts an ongoing, low-importance
 * notification that opens MainActivity, and onStartCommand starts a single heartbeat loop in an IO
 * coroutine scope. While a pairing is stored, each pass posts playback, hardware and LAN sync
 * state for that device id, then waits 30 seconds. start and stop drive the service by Intent, and
 * onDestroy cancels the scope, which ends the loop.
 */
package com.welviren.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.welviren.player.hardware.HardwareInfoCollector
import com.welviren.player.network.HeartbeatRequest
import com.welviren.player.network.NetworkModule
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.sync.LanSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the player in the foreground with its notification and reports heartbeats while paired.
 */
class PlayerForegroundService : Service() {
    companion object {
        private const val TAG = "PlayerService"
        private const val CHANNEL_ID = "player"
        private const val NOTIFICATION_ID = 1
        private const val HEARTBEAT_INTERVAL_MS = 30_000L

        /**
         * startForegroundService requires the service to call startForeground soon after starting;
         * onCreate does that.
         */
        fun start(context: Context) {
            context.startForegroundService(Intent(context, PlayerForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, PlayerForegroundService::class.java))
        }
    }

    /**
     * With SupervisorJob, a failing child does not cancel the scope; cancelling the scope in
     * onDestroy stops the heartbeat loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var heartbeatJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.foreground_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.player_notification_title))
            .setContentText(getString(R.string.player_notification_text))
            .setSmallIcon(R.drawable.ic_brand_mark)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The type passed here has to be one the manifest declares for this service, as Android
        // requires for typed foreground services.
        startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // onStartCommand runs for every start request; this check keeps a repeated start from
        // launching a second loop.
        if (heartbeatJob?.isActive != true) {
            heartbeatJob = scope.launch {
                while (isActive) {
                    // The first heartbeat goes out at once. The delay starts only after each send
                    // finishes, so the period is 30 s plus the duration of the send.
                    sendHeartbeat()
                    delay(HEARTBEAT_INTERVAL_MS)
                }
            }
        }
        // START_STICKY has the system recreate the service after it is killed, possibly with a
        // null intent, which this code never reads.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun sendHeartbeat() {
        // Without a stored pairing this pass sends nothing, but the loop keeps running and checks
        // again after the next delay.
        val device = DeviceSessionStore.get(this) ?: return
        // The service may run before MainActivity has installed the token.
        if (NetworkModule.authToken == null) NetworkModule.authToken = device.deviceJwt
        try {
            val hardware = HardwareInfoCollector.collect(this)
            val sync = LanSyncManager.currentState
            // uptimeSeconds is the time since boot, truncated to whole seconds: an elapsedRealtime
            // of 90_500 ms gives 90.
            NetworkModule.api.sendHeartbeat(
                device.deviceId,
                HeartbeatRequest(
                    playlistVersion = PlaybackEngine.currentVersion,
                    status = PlaybackEngine.currentStatus,
                    uptimeSeconds = SystemClock.elapsedRealtime() / 1000,
                    ipAddress = hardware.ipAddress,
                    storageFreeGb = hardware.storageFreeGb,
                    lanSyncRole = sync.role,
                    lanSyncDriftMs = sync.driftMs,
                    playerVersion = BuildConfig.VERSION_NAME,
                ),
            )
        } catch (e: Exception) {
            // Any exception from collecting or sending is logged, and the loop carries on to the
            // next interval.
            Log.w(TAG, "Heartbeat failed: ${e.message}")
        }
    }
}

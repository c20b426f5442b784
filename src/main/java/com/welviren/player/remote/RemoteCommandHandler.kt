/*
 * Carries out commands pushed from the server to this player. dispatch maps an event name to a
 * screenshot capture, a player update, an app restart or a device reboot, and logs any other name.
 * Network and process work runs on a shared IO coroutine scope, and steps that touch the activity
 * are posted to the main thread. The screenshot and update paths report back through ackCommand
 * with "acknowledged" or "failed" when a command id is present; the two reboot paths never ack.
 * mainActivity is assigned from outside, and while it is null screenshots are skipped and pause
 * calls do nothing.
 */
package com.welviren.player.remote

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.os.SystemClock
import android.util.Log
import com.welviren.player.BuildConfig
import com.welviren.player.MainActivity
import com.welviren.player.PlayerApplication
import com.welviren.player.PlayerForegroundService
import com.welviren.player.admin.DeviceAdminReceiver
import com.welviren.player.network.CommandAckRequest
import com.welviren.player.network.NetworkModule
import com.welviren.player.network.ScreenshotConfirmRequest
import com.welviren.player.network.SocketManager
import com.welviren.player.storage.DeviceSessionStore
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Executes pending remote commands.
 */
object RemoteCommandHandler {

    private const val TAG = "RemoteCommand"
    private const val RELAUNCH_REQUEST_CODE = 2101

    /**
     * SupervisorJob keeps one failing launched job from cancelling the scope, so later commands
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Volatile so that an activity assigned on the main thread is visible to coroutines reading it
     * on IO threads.
     */
    @Volatile
    var mainActivity: MainActivity? = null

    fun dispatch(
        socketEvent: String?,
        commandId: String?,
        payload: Map<String, Any?>? = null
    ) {
        // Names must match exactly; a null event falls through to the log branch.
        when (socketEvent) {
            "TAKE_SCREENSHOT" -> captureScreenshot(commandId = commandId)
            "UPDATE_PLAYER" -> updatePlayer(commandId = commandId, payload = payload)
            "REBOOT_APP" -> rebootApp()
            "REBOOT_DEVICE" -> rebootDevice()
            else -> Log.i(TAG, "Ignoring pending command $socketEvent $commandId")
        }
    }

    fun captureScreenshot(commandId: String? = null) {
        // The field is read once into a local, so the coroutine keeps the same activity even if
        // the field is cleared meanwhile.
        val activity = mainActivity
        if (activity == null) {
            Log.w(TAG, "No activity for screenshot")
            return
        }
        scope.launch {
            // The ack is sent before capturing, so a later failure sends a second ack, "failed",
            // for the same id. runCatching drops network errors so the capture still proceeds.
            if (!commandId.isNullOrBlank()) {
                runCatching {
                    NetworkModule.api.ackCommand(commandId, CommandAckRequest("acknowledged"))
                }
            }
            try {
                // The capture runs on the main thread, and the upload then resumes on IO.
                val bitmap = withContext(Dispatchers.Main) {
                    activity.captureWebViewBitmap()
                }
                uploadScreenshot(activity.applicationContext, bitmap)
            } catch (e: Exception) {
                Log.e(TAG, "Screenshot failed: ${e.message}", e)
                if (!commandId.isNullOrBlank()) {
                    runCatching {
                        NetworkModule.api.ackCommand(commandId, CommandAckRequest("failed"))
                    }
                }
            }
        }
    }

    fun updatePlayer(commandId: String? = null, payload: Map<String, Any?>? = null) {
        val url = payload.stringValue("url")
        val versionCode = payload.intValue("versionCode")
        val sha256 = payload.stringValue("sha256")

        // A missing url is reported as failed at once, without launching any work.
        if (url.isNullOrBlank()) {
            Log.w(TAG, "UPDATE_PLAYER missing url")
            ack(commandId, "failed")
            return
        }
        // A skipped update counts as acknowledged, not failed. versionCode may be null here when
        // the payload lacks it or it does not parse.
        if (PlayerUpdateInstaller.shouldSkip(versionCode)) {
            Log.i(TAG, "UPDATE_PLAYER skipped; already on ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            ack(commandId, "acknowledged")
            return
        }

        scope.launch {
            try {
                // The success ack is sent only after the download call returns without throwing.
                PlayerUpdateInstaller.downloadAndPromptInstall(appContext(), url, sha256)
                ack(commandId, "acknowledged")
            } catch (e: Exception) {
                Log.e(TAG, "UPDATE_PLAYER failed: ${e.message}", e)
                ack(commandId, "failed")
            }
        }
    }

    /**
     * Fire-and-forget: blank ids send nothing, and network errors are swallowed.
     */
    private fun ack(commandId: String?, status: String) {
        if (commandId.isNullOrBlank()) return
        scope.launch {
            runCatching {
                NetworkModule.api.ackCommand(commandId, CommandAckRequest(status))
            }
        }
    }

    /**
     * For example, 42 gives "42", while "  " or the literal text "null" gives null, as does a null
     * map.
     */
    private fun Map<String, Any?>?.stringValue(key: String): String? =
        this?.get(key)?.toString()?.trim()?.takeIf { it.isNotBlank() && it != "null" }

    /**
     * For example, 7.9 gives 7, "12.0" gives 12, and "abc" or a Boolean gives null.
     */
    private fun Map<String, Any?>?.intValue(key: String): Int? = when (val v = this?.get(key)) {
        is Number -> v.toInt()
        is String -> v.toDoubleOrNull()?.toInt()
        else -> null
    }

    /** Restarts the player process. */
    fun rebootApp() {
        val context = appContext()
        Log.i(TAG, "Reboot app — stopping playback and relaunching process")

        // Order matters: the listener is cleared before disconnecting, and the relaunch alarm is
        // set before the activity finishes and the process is killed, because no code runs after
        // the kill.
        mainHandler.post {
            mainActivity?.evaluateJs("window.player && window.player.pause()")
            SocketManager.listener = null
            SocketManager.disconnect()
            PlayerForegroundService.stop(context)
            scheduleProcessRelaunch(context)
            mainActivity?.finishAffinity()

            // The kill comes 400 ms after this block, and the alarm fires 800 ms after scheduling,
            // so the relaunch lands about 400 ms after the process exits. exitProcess runs only if
            // killProcess returns.
            mainHandler.postDelayed({
                Process.killProcess(Process.myPid())
                exitProcess(0)
            }, 400)
        }
    }

    /** Requests a full device reboot. */
    fun rebootDevice() {
        val context = appContext()
        Log.i(TAG, "Reboot device requested")

        // Playback pause is posted to the main thread while the reboot attempt runs on IO, so the
        // two are not ordered.
        mainHandler.post {
            mainActivity?.evaluateJs("window.player && window.player.pause()")
        }

        scope.launch {
            if (!tryDeviceReboot(context)) {
                Log.e(
                    TAG,
                    "Device reboot failed. For consumer phones, provision device owner: " +
                        "adb shell dpm set-device-owner ${context.packageName}/.admin.DeviceAdminReceiver"
                )
            } else {
                Log.i(TAG, "Device reboot command issued")
            }
        }
    }

    /**
     * Schedules the launcher activity to start again shortly after the process exits.
     */
    private fun scheduleProcessRelaunch(context: Context) {
        val launch = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
            // CLEAR_TASK with NEW_TASK removes any existing task, so the relaunch starts a fresh
            // activity stack.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED or
                    Intent.FLAG_ACTIVITY_CLEAR_TASK
            )
        }
        // With a fixed request code and FLAG_UPDATE_CURRENT, repeated restarts reuse and update
        // the same PendingIntent rather than creating new ones.
        val pending = PendingIntent.getActivity(
            context,
            RELAUNCH_REQUEST_CODE,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarm = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // ELAPSED_REALTIME counts time since boot, so wall-clock changes do not shift the trigger.
        val triggerAt = SystemClock.elapsedRealtime() + 800

        try {
            // Exact alarms can be refused with an exception when the app is not allowed to
            // schedule them; the inexact fallback may fire later than 800 ms.
            alarm.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME, triggerAt, pending)
        } catch (e: Exception) {
            Log.w(TAG, "Exact alarm unavailable, using inexact: ${e.message}")
            alarm.set(AlarmManager.ELAPSED_REALTIME, triggerAt, pending)
        }
    }

    private fun tryDeviceReboot(context: Context): Boolean {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(context, DeviceAdminReceiver::class.java)

        // The device-owner reboot is tried first; if the app is not owner or the call throws,
        // control falls through to the other methods.
        if (dpm.isDeviceOwnerApp(context.packageName)) {
            try {
                dpm.reboot(admin)
                return true
            } catch (e: Exception) {
                Log.w(TAG, "Device owner reboot failed: ${e.message}")
            }
        }

        // Short-circuits: shell commands run only when the PowerManager call throws.
        return tryPowerReboot(context) || tryShellReboot()
    }

    @Suppress("DEPRECATION")
    private fun tryPowerReboot(context: Context): Boolean {
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            // PowerManager.reboot needs the system REBOOT permission, so for ordinary apps it
            // usually throws a SecurityException and returns false here.
            pm.reboot(null)
            true
        } catch (e: Exception) {
            Log.w(TAG, "PowerManager.reboot unavailable: ${e.message}")
            false
        }
    }

    /** Fallback reboot through shell commands, tried in order until one succeeds. */
    private fun tryShellReboot(): Boolean {
        val commands = listOf(
            arrayOf("su", "-c", "reboot"),
            arrayOf("su", "0", "reboot"),
            arrayOf("reboot"),
            arrayOf("svc", "power", "reboot"),
            arrayOf("/system/bin/reboot"),
        )
        // The first command that reports success stops the loop.
        for (cmd in commands) {
            if (execReboot(cmd)) return true
        }
        return false
    }

    private fun execReboot(command: Array<String>): Boolean {
        val label = command.joinToString(" ")
        return try {
            // stderr is merged into stdout.
            val process = ProcessBuilder(*command)
                .redirectErrorStream(true)
                .start()
            // Waits at most 1500 ms for each command, so the five commands take at most about 7.5
            // seconds in total.
            val finished = process.waitFor(1500, TimeUnit.MILLISECONDS)
            if (!finished) {
                // A command that hasn't exited yet is treated as success.
                Log.i(TAG, "reboot cmd still running: $label")
                return true
            }
            val code = process.exitValue()
            Log.i(TAG, "reboot cmd $label exit=$code")
            // Only exit code 0 counts as success, so a missing su binary or a denied command moves
            // on to the next entry.
            code == 0
        } catch (e: Exception) {
            Log.w(TAG, "reboot cmd $label failed: ${e.message}")
            false
        }
    }

    private fun appContext(): Context = PlayerApplication.instance.applicationContext

    private suspend fun uploadScreenshot(context: Context, bitmap: Bitmap) {
        // With no stored session the method returns quietly, so the caller sends no failure ack.
        val session = DeviceSessionStore.get(context) ?: return
        val width = bitmap.width
        val height = bitmap.height

        val baos = ByteArrayOutputStream()
        // Quality 85 JPEG. Width and height are read beforehand because the bitmap is recycled
        // right after compressing and cannot be used afterwards.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
        val bytes = baos.toByteArray()
        bitmap.recycle()

        // The upload takes four steps: fetch upload metadata, rewrite the URL with
        // resolveDeviceReachableUrl, PUT the bytes with the external client, then confirm with the
        // returned key.
        val meta = NetworkModule.api.getScreenshotUploadUrl(session.deviceId)
        val uploadUrl = NetworkModule.resolveDeviceReachableUrl(meta.uploadUrl)
        val body = bytes.toRequestBody("image/jpeg".toMediaType())
        val request = Request.Builder()
            .url(uploadUrl)
            .put(body)
            .build()

        // use closes the response. A non-2xx status throws here, so the confirm call is skipped.
        NetworkModule.externalClient().newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Upload failed: HTTP ${resp.code}")
            }
        }

        // The resolution is sent as width and height joined by an x, for example "1920x1080", with
        // the size in compressed bytes.
        NetworkModule.api.confirmScreenshot(
            session.deviceId,
            ScreenshotConfirmRequest(
                s3Key = meta.s3Key,
                resolution = "${width}x${height}",
                fileSizeBytes = bytes.size,
            ),
        )

        Log.i(TAG, "Screenshot uploaded")
    }
}

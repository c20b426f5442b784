/*
 * Runs the player screen. A full-screen WebView page shows campaigns, while this activity fetches
 * the device's assignment from the server, caches media and hands each campaign to the page as
 * JSON through evaluateJs. Startup restores the paired session, connects the socket and starts a
 * jittered poll. Update paths such as socket callbacks, the poll, player boundaries and schedule
 * alarms end in bootstrapAssignment or loadCampaign. These share assignmentMutex and the fields
 * currentCampaignId, currentPlaylistId, localPlaylistVersion and contentLoadedThisSession, which
 * decide whether a fetched assignment counts as new. Updates that arrive before the page finishes
 * loading wait in pendingUpdate, and a last-known-good campaign saved after each load is replayed
 * when the server cannot be reached.
 */
package com.welviren.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.PixelCopy
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.welviren.player.databinding.ActivityMainBinding
import com.welviren.player.network.AssignmentResponse
import com.welviren.player.network.CampaignPrefetchPayload
import com.welviren.player.network.CampaignUpdatePayload
import com.welviren.player.network.DeviceAssignment
import com.welviren.player.network.DeviceClient
import com.welviren.player.network.ForceSyncPayload
import com.welviren.player.network.IceServerConfig
import com.welviren.player.network.LanSyncMember
import com.welviren.player.network.NetworkModule
import com.welviren.player.network.PlaybackQueueEntry
import com.welviren.player.network.PlaylistManifest
import com.welviren.player.network.SocketManager
import com.welviren.player.pairing.DeviceRegistration
import com.welviren.player.pairing.PairingActivity
import com.welviren.player.playback.PlaybackEngine
import com.welviren.player.remote.RemoteCommandHandler
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storage.LastKnownGood
import com.welviren.player.storage.MediaCacheManager
import com.welviren.player.storage.PairedDevice
import com.welviren.player.sync.LanSyncManager
import com.welviren.player.sync.ServerClock
import com.welviren.player.sync.SyncConfig
import com.welviren.player.sync.SyncPeer
import com.welviren.player.webview.JsBridge

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.random.Random

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import org.json.JSONObject

import retrofit2.HttpException

/**
 * The socket callbacks below either wrap their page work in runOnUiThread or launch it in
 * lifecycleScope, whose coroutines run on the main thread.
 */
class MainActivity : AppCompatActivity(), SocketManager.CampaignListener {
    companion object {
        private const val TAG = "MainActivity"
        /**
         * Base poll interval; jittered spreads each wait around it.
         */
        private const val ASSIGNMENT_POLL_MS = 15_000L
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var jsBridge: JsBridge
    private val gson = Gson()

    var pairedDevice: PairedDevice? = null
        private set
    /**
     * Version of the last loaded playlist, seeded from the stored session. An assignment with
     * matching ids whose version is not above it counts as already playing.
     */
    private var localPlaylistVersion = 0
    private var currentOrientation: String? = null
    /**
     * Holds one update that reached the activity before the page finished loading. A later one
     * overwrites it, and onPageFinished replays it once.
     */
    private var pendingUpdate: CampaignUpdatePayload? = null
    /**
     * Set for the span of a loadCampaign call, so a second call made meanwhile is parked in
     * queuedUpdate instead of running alongside it.
     */
    private var isLoadingCampaign = false
    var webViewReady = false
    var currentCampaignId: String? = null
    private var currentPlaylistId: String? = null
    /**
     * Loop origin of the current campaign. runAssignmentSync compares the server's startEpoch with
     * it to decide whether to retune playback.
     */
    private var currentStartEpoch: Long = 0
    /**
     * True once a campaign has been handed to the page. Clearing it makes the next sync treat any
     * assignment as new and load it as immediate.
     */
    var contentLoadedThisSession = false
    /**
     * Last desiredStateVersion seen; an unchanged non-null value lets a sync stop early while
     * content is playing.
     */
    private var lastDesiredStateVersion: String? = null
    private var bootstrapJob: Job? = null
    /**
     * Set when bootstrapAssignment is called while a sync job is active.
     */
    private var assignmentSyncQueued = false
    /**
     * Serializes assignment syncs, prefetches and the loads started from handleCampaignUpdate and
     * playFallbackFromQueue. A kotlinx Mutex is not reentrant, so code already holding it calls
     * loadCampaign directly.
     */
    private val assignmentMutex = Mutex()
    /**
     * Playlist last fully prefetched. A repeat prefetch of the same id skips the manifest fetch
     * and only re-arms the wake alarm.
     */
    private var lastPrefetchPlaylistId: String? = null
    /**
     * Media ids the server wants kept in cache; a response without the list keeps the previous
     * one.
     */
    private var retainMediaIds: List<String> = emptyList()
    private var leavingForPairing = false
    /**
     * Fallback order from the latest assignment, replaced on each sync. playFallbackFromQueue
     * picks from it at a schedule boundary.
     */
    private var playbackQueue: List<PlaybackQueueEntry> = emptyList()
    private var scheduleWakeJob: Job? = null
    /**
     * pumpScheduleAlarms skips any alarm whose time equals this value.
     */
    var lastWakeAtUtc: Long? = null
    /**
     * Latest load request that arrived while another load was running. Only the newest survives,
     * and it is re-checked in loadCampaign's finally block.
     */
    private var queuedUpdate: CampaignUpdatePayload? = null

    /**
     * Builds the UI and WebView synchronously, then restores the session in a coroutine. The page
     * can finish loading before or after the session is known.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        hideSystemUi()
        requestPlaybackAudioFocus()
        // Must precede setupWebView, which calls MediaCacheManager.playerPageUrl and installs its
        // request interceptor.
        MediaCacheManager.init(this)
        setupWebView()

        lifecycleScope.launch {
            try {
                // Set before the restore: it drains pending commands, and a screenshot needs the activity.
                RemoteCommandHandler.mainActivity = this@MainActivity
                pairedDevice = DeviceRegistration.tryRestoreSession(this@MainActivity)
                if (pairedDevice == null) {
                    // No stored session: leave for pairing without connecting or polling.
                    goToPairing()
                    return@launch
                }
                val device = pairedDevice!!
                // authToken is assigned before any network work below is started.
                NetworkModule.authToken = device.deviceJwt
                localPlaylistVersion = device.playlistVersion
                PlayerForegroundService.start(this@MainActivity)
                SocketManager.listener = this@MainActivity
                SocketManager.connect(device.organisationId, device.deviceId, device.deviceJwt)
                startAssignmentPolling()
            } catch (e: Exception) {
                Log.e(TAG, "Startup failed: ${e.message}", e)
                // The device goes back to pairing when the failure happened before pairedDevice
                // was set, or when the server reports the device gone. Any other error keeps
                // polling, so a transient failure can recover.
                if (DeviceRegistration.isGoneFromServer(e) || pairedDevice == null) {
                    handleDeviceUnregistered()
                } else {
                    evaluateJs("showLoader('Startup error — retrying…')")
                    startAssignmentPolling()
                }
            }
        }
    }

    /**
     * Clears the static back-references so the socket listener and command handler no longer point
     * at this activity. SocketManager.disconnect is not called here.
     */
    override fun onDestroy() {
        RemoteCommandHandler.mainActivity = null
        SocketManager.listener = null
        super.onDestroy()
    }

    /**
     * Configures the page, exposes jsBridge to scripts as the global Native object and loads the
     * player page. onPageFinished is where webViewReady becomes true and evaluateJs starts
     * delivering scripts.
     */
    private fun setupWebView() {
        jsBridge = JsBridge(this).also { it.bindEngineCallbacks() }
        binding.webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            @Suppress("DEPRECATION")
            allowFileAccessFromFileURLs = true
            @Suppress("DEPRECATION")
            allowUniversalAccessFromFileURLs = true
            mediaPlaybackRequiresUserGesture = false
            mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false
        }
        binding.webView.addJavascriptInterface(jsBridge, "Native")
        binding.webView.setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
        binding.webView.webChromeClient = PlayerChromeClient()
        binding.webView.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest,
            ): WebResourceResponse? {
                // Requests the cache can answer are served locally; a null result falls through to
                // the default handling.
                return MediaCacheManager.intercept(this@MainActivity, request)
                    ?: super.shouldInterceptRequest(view, request)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Until this flag is set, evaluateJs drops every script, so earlier loaders and
                // clock offsets never reach the page.
                webViewReady = true
                // The update parked before the page was ready is replayed, then cleared so a later
                // page reload does not replay it again.
                pendingUpdate?.let { handleCampaignUpdate(it, fromSocket = true) }
                pendingUpdate = null
                // With no content yet, the saved campaign plays from cache while the first sync
                // runs.
                if (!contentLoadedThisSession) {
                    playLastKnownGoodIfCached()
                }
                bootstrapAssignment()
            }
        }
        binding.webView.loadUrl(MediaCacheManager.playerPageUrl())
    }

    /**
     * Starts an endless poll bound to the activity's lifecycle. Each call starts an independent
     * loop, and onCreate reaches it once on either startup path.
     */
    private fun startAssignmentPolling() {
        lifecycleScope.launch {
            while (isActive) {
                delay(jittered(ASSIGNMENT_POLL_MS))
                if (webViewReady) {
                    bootstrapAssignment()
                }
            }
        }
    }

    /**
     * Coalesces sync requests: while a bootstrap job is active, further calls only set
     * assignmentSyncQueued, so at most one runAssignmentSync job exists at a time.
     */
    fun bootstrapAssignment() {
        // Nothing is done until the page can receive scripts, or while the activity is going away.
        if (!webViewReady || isFinishing || isDestroyed) return
        bootstrapJob?.let { running ->
            if (running.isActive) {
                assignmentSyncQueued = true
                return
            }
        }
        bootstrapJob = lifecycleScope.launch {
            assignmentMutex.withLock {
                runAssignmentSync()
            }
            if (assignmentSyncQueued) {
                assignmentSyncQueued = false
                bootstrapAssignment()
            }
        }
    }

    /**
     * Fetches the device's assignment and reconciles it with what is playing. It updates the clock
     * and LAN sync, prefetches upcoming media and re-arms schedule alarms, then idles, loads a new
     * campaign or retunes the current loop origin. Its only caller holds assignmentMutex.
     */
    private suspend fun runAssignmentSync() {
        try {
            // A refreshed session replaces pairedDevice. The socket is reconnected only when the
            // JWT itself changed, so an unchanged token keeps the existing connection.
            DeviceRegistration.refreshAccessToken(this)?.let { refreshed ->
                if (refreshed.deviceJwt != pairedDevice?.deviceJwt) {
                    pairedDevice = refreshed
                    SocketManager.connect(
                        refreshed.organisationId,
                        refreshed.deviceId,
                        refreshed.deviceJwt,
                    )
                } else {
                    pairedDevice = refreshed
                }
            }
            // With content loaded there is one call with false, and a null result ends the sync.
            // With nothing loaded, the call is made with true and, on null, repeated once with
            // true before giving up.
            val response = DeviceClient.getMyAssignment(!contentLoadedThisSession)
                ?: (if (!contentLoadedThisSession) DeviceClient.getMyAssignment(true) else null)
                ?: return
            if (isDestroyed || isFinishing) return
            // Clock and LAN sync are applied before the unchanged-state check below, so they
            // refresh even when the rest is skipped.
            applyServerClock(response.serverTimeUtc)
            applyLanSyncFromAssignment(response.assignment)
            // Stops only when the server sends a version, it equals the last one seen and content
            // is playing; a null version never short-circuits.
            if (response.desiredStateVersion != null &&
                response.desiredStateVersion == lastDesiredStateVersion &&
                contentLoadedThisSession
            ) return
            lastDesiredStateVersion = response.desiredStateVersion
            retainMediaIds = response.retainMediaIds ?: retainMediaIds

            // Prefetch runs before the assignment is examined, so upcoming media downloads even
            // when nothing is assigned now.
            response.prefetch?.let { prefetchCampaign(it, retainMediaIds) }

            val assignment = response.assignment
            // No current assignment: the cache is trimmed and the waiting screen shows until
            // nextEligibleAt.
            if (assignment == null) {
                applyCacheRetention(response)
                idleForSchedule(response.nextEligibleAt)
                return
            }

            applyOrientation(assignment.orientation)
            playbackQueue = assignment.playbackQueue ?: emptyList()
            // Two alarm kinds are armed separately: the current window's end, and the next
            // transition. The transition time comes from the assignment, then from the response,
            // then from nextEligibleAt.
            armScheduleWake(assignment.windowEndsAt, endOfWindow = true)
            armScheduleWake(
                atUtc = assignment.nextTransitionAt ?: response.nextTransitionAt
                    ?: response.nextEligibleAt,
                endOfWindow = false,
            )
            // Only when content is already on screen; a fresh load passes windowEndsAt inside the
            // campaign JSON instead.
            if (contentLoadedThisSession && assignment.windowEndsAt != null) {
                evaluateJs("if (window.player && window.player.armWindowWatch) window.player.armWindowWatch({windowEndsAt:${assignment.windowEndsAt}})")
            }

            // Same campaign and playlist with a server version not above the local one means no
            // reload. Example: local version 5, server 5 or 4 keeps playing; server 6 reloads.
            val alreadyPlaying = contentLoadedThisSession &&
                assignment.currentCampaignId == currentCampaignId &&
                assignment.playlistId == currentPlaylistId &&
                assignment.currentPlaylistVersion <= localPlaylistVersion

            if (!alreadyPlaying) {
                // An assignment with a blank playlist is treated like none, and the device idles
                // until the next eligible time.
                if (assignment.playlistId.isBlank()) {
                    val wakeAt = response.nextEligibleAt ?: assignment.nextTransitionAt
                    idleForSchedule(wakeAt)
                    return
                }
                // startEpoch defaults to the current server time when the assignment has none.
                // immediate is true only for the first load this session.
                loadCampaign(
                    CampaignUpdatePayload(
                        campaignId = assignment.currentCampaignId,
                        playlistId = assignment.playlistId,
                        version = assignment.currentPlaylistVersion,
                        startEpoch = assignment.startEpoch ?: ServerClock.nowUtc(),
                        serverTimeUtc = response.serverTimeUtc,
                        windowEndsAt = assignment.windowEndsAt,
                    ),
                    immediate = !contentLoadedThisSession,
                )
            } else {
                val serverStart = assignment.startEpoch
                // Only a positive origin that differs from the current one retunes; null or 0
                // keeps the running loop.
                if (serverStart != null && serverStart > 0 && serverStart != currentStartEpoch) {
                    Log.i(TAG, "Loop origin changed $currentStartEpoch -> $serverStart; retuning")
                    currentStartEpoch = serverStart
                    evaluateJs("window.onForceSync($serverStart)")
                    // Keep recovery state aligned with the new server origin.
                    val prior = DeviceSessionStore.loadLastKnownGood(this@MainActivity)
                    // The saved recovery state is rewritten only when it belongs to the campaign
                    // now playing.
                    if (prior != null && prior.campaignId == currentCampaignId) {
                        DeviceSessionStore.saveLastKnownGood(
                            this@MainActivity,
                            prior.copy(startEpoch = serverStart),
                        )
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Bootstrap failed: ${e.message}", e)
            // An HTTP 404 never unregisters the device here, even when isGoneFromServer matches
            // it; other gone responses do.
            val http = e as? HttpException
            if (DeviceRegistration.isGoneFromServer(e) && http?.code() != 404) {
                handleDeviceUnregistered()
            } else if (!contentLoadedThisSession && !playLastKnownGoodIfCached()) {
                evaluateJs("showLoader('Failed to connect — retrying…')")
            }
        }
    }

    /**
     * Hops to the UI thread. Before the page is ready, the payload is parked in pendingUpdate,
     * overwriting any earlier one, and replayed from onPageFinished.
     */
    override fun onCampaignUpdate(payload: CampaignUpdatePayload) {
        runOnUiThread {
            if (::binding.isInitialized && webViewReady) {
                handleCampaignUpdate(payload, fromSocket = true)
            } else {
                pendingUpdate = payload
            }
        }
    }

    /**
     * Runs under assignmentMutex, so a prefetch never overlaps a sync. Failures are logged and
     * dropped.
     */
    override fun onCampaignPrepare(payload: CampaignPrefetchPayload) {
        lifecycleScope.launch {
            assignmentMutex.withLock {
                try {
                    retainMediaIds = payload.retainMediaIds ?: retainMediaIds
                    prefetchCampaign(payload, retainMediaIds)
                    // Nothing playing: show the waiting screen until the next window.
                    if (currentCampaignId == null) {
                        idleForSchedule(payload.nextEligibleAt)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Prefetch failed: ${e.message}", e)
                }
            }
        }
    }

    /**
     * Downloads a future campaign's media without playing it. The loader shows only when something
     * is missing from the cache, and keepIds go to precacheAll as extraRetainIds. Manifest or
     * download failures propagate to the caller.
     */
    private suspend fun prefetchCampaign(
        payload: CampaignPrefetchPayload,
        keepIds: Collection<String>,
    ) {
        // Same playlist as last time: downloads are skipped, but the wake is still re-armed, since
        // nextEligibleAt may have moved.
        if (lastPrefetchPlaylistId == payload.playlistId) {
            armScheduleWake(payload.nextEligibleAt, endOfWindow = false)
            return
        }
        val manifest = NetworkModule.api.getPlaylistManifest(payload.playlistId)
        val alreadyCached = MediaCacheManager.isFullyCached(manifest.items)
        if (!alreadyCached) {
            evaluateJs("showLoader(${JSONObject.quote("Downloading campaign for schedule…")})")
        }
        MediaCacheManager.precacheAll(
            manifest.items,
            onProgress = prefetchCampaignProgress(alreadyCached, this),
            extraRetainIds = keepIds,
        )
        // Recorded only after precacheAll returns, so a failed download is retried on the next
        // prefetch.
        lastPrefetchPlaylistId = payload.playlistId
        armScheduleWake(payload.nextEligibleAt, endOfWindow = false)
    }

    /**
     * Updates the shared clock offset and mirrors it into the page as window.__clockOffsetMs.
     */
    private fun applyServerClock(serverTimeUtc: Long?) {
        ServerClock.applyServerTime(serverTimeUtc)
        evaluateJs("window.__clockOffsetMs=${ServerClock.getOffsetMs()};")
    }

    /**
     * Picks the first queue entry that is another campaign, has a playlist, and has no window end
     * or one more than 1 s away. Example: with now = 10_000, an entry ending at 10_500 is skipped
     * and one ending at 11_500 is used. With no match nothing changes.
     */
    fun playFallbackFromQueue(endedCampaignId: String?) {
        val now = ServerClock.nowUtc()
        val next = playbackQueue.firstOrNull { item ->
            item.campaignId != endedCampaignId &&
                item.playlistId.isNotBlank() &&
                (item.windowEndsAt == null || item.windowEndsAt!! > now + 1_000L)
        } ?: return
        lifecycleScope.launch {
            assignmentMutex.withLock {
                // The version is set one above the local version and at least 1, so loadCampaign's
                // queued-update check sees it as newer. Example: local 0 gives 1, and local 7
                // gives 8.
                loadCampaign(
                    CampaignUpdatePayload(
                        campaignId = next.campaignId,
                        playlistId = next.playlistId,
                        version = (localPlaylistVersion + 1).coerceAtLeast(1),
                        startEpoch = now,
                        windowEndsAt = next.windowEndsAt,
                    ),
                    immediate = true,
                )
            }
        }
    }

    /**
     * Puts the device into the waiting state. It clears the current ids and loaded flag so the
     * next assignment reloads, pauses the page's player and shows a message. The start time is
     * formatted in the device's locale and time zone as day, short month and 24-hour time.
     */
    private fun idleForSchedule(nextEligibleAt: Long?) {
        armScheduleWake(nextEligibleAt, endOfWindow = false)
        contentLoadedThisSession = false
        currentCampaignId = null
        currentPlaylistId = null
        PlaybackEngine.currentStatus = "idle"
        val message = if (nextEligibleAt != null) {
            val fmt = SimpleDateFormat("d MMM, HH:mm", Locale.getDefault())
            "Waiting for schedule. Starts ${fmt.format(Date(nextEligibleAt))}"
        } else {
            "${pairedDevice?.deviceName ?: "Device"} — no campaign in schedule."
        }
        evaluateJs(
            "try { if (window.player) window.player.pause(); } catch (e) {} showLoader(${JSONObject.quote(message)})",
        )
    }

    /**
     * Entries chosen by armScheduleWakeFilter for this endOfWindow value are removed, a new one is
     * added only when atUtc is not null, and pumpScheduleAlarms re-arms the wake job. A null atUtc
     * therefore only removes.
     */
    private fun armScheduleWake(atUtc: Long?, endOfWindow: Boolean = false) {
        scheduleAlarms.removeAll(armScheduleWakeFilter(endOfWindow))
        if (atUtc != null) scheduleAlarms.add(ScheduleAlarm(atUtc, endOfWindow))
        pumpScheduleAlarms()
    }

    /**
     * Cancels the pending wake job, then starts one for the smallest alarm under the comparator
     * chain. Candidates are no more than 2 s in the past and not equal to lastWakeAtUtc. Example:
     * at now = 10_000, an alarm at 8_500 qualifies and one at 7_900 is ignored. With no candidate,
     * no job runs.
     */
    fun pumpScheduleAlarms() {
        scheduleWakeJob?.cancel()
        val now = ServerClock.nowUtc()
        val next = scheduleAlarms
            .filter { it.atUtc > now - 2_000L && it.atUtc != lastWakeAtUtc }
            .minWithOrNull(ThenByEndOfWindowComparator(AtUtcComparator()))
            ?: return
        // Wake at the alarm time, then re-sync the assignment and arm the following alarm.
        scheduleWakeJob = lifecycleScope.launch { waitForScheduleAlarm(next, this@MainActivity) }
    }

    /**
     * Applies the clock, end-of-window alarm and LAN sync for every update. The campaign then
     * loads unless the update came from the socket while the same campaign and playlist are
     * already playing, so a socket version change alone does not reload here.
     */
    private fun handleCampaignUpdate(payload: CampaignUpdatePayload, fromSocket: Boolean) {
        applyServerClock(payload.serverTimeUtc)
        armScheduleWake(payload.windowEndsAt, endOfWindow = true)
        val idsChanged =
            currentCampaignId != payload.campaignId || currentPlaylistId != payload.playlistId
        applyLanSync(
            locationId = payload.locationId,
            lanSyncEnabled = payload.lanSyncEnabled,
            tickIntervalMs = payload.lanSyncTickIntervalMs,
            nudgeThresholdMs = payload.lanSyncNudgeThresholdMs,
            seekThresholdMs = payload.lanSyncSeekThresholdMs,
            leaderTimeoutMs = payload.lanSyncLeaderTimeoutMs,
            iceServers = payload.iceServers,
            lanSyncKey = payload.lanSyncKey,
        )
        if (fromSocket && contentLoadedThisSession && !idsChanged) {
            return
        }
        // The load waits for assignmentMutex, so it runs after any sync holding it.
        lifecycleScope.launch {
            assignmentMutex.withLock {
                loadCampaign(payload, immediate = !contentLoadedThisSession)
            }
        }
    }

    /**
     * Fetches the manifest, caches all media, passes the campaign JSON to the page's
     * onCampaignReady, then records the campaign as current and as last-known-good. The page
     * script is posted, not awaited, so the state below is updated before the page finishes
     * starting playback.
     */
    private suspend fun loadCampaign(payload: CampaignUpdatePayload, immediate: Boolean) {
        // An invalid payload is dropped and the device idles with no next time.
        if (payload.playlistId.isBlank() || payload.campaignId.isBlank()) {
            Log.w(TAG, "Skip load: missing campaign or playlist id")
            idleForSchedule(null)
            return
        }
        // Page not ready: the payload is parked for onPageFinished, replacing any parked update.
        if (!webViewReady) {
            pendingUpdate = payload
            return
        }
        // Serialize loads; keep the latest server assignment if one arrives mid-load.
        if (isLoadingCampaign) {
            queuedUpdate = payload
            return
        }
        isLoadingCampaign = true
        try {
            val manifest = NetworkModule.api.getPlaylistManifest(payload.playlistId)
            val alreadyCached = MediaCacheManager.isFullyCached(manifest.items)
            // The loader shows only for an immediate load with media still to fetch; a background
            // load downloads without it.
            val showDownloadLoader = immediate && !alreadyCached
            if (showDownloadLoader) {
                evaluateJs("showLoader('Preparing content…')")
            }
            MediaCacheManager.precacheAll(
                manifest.items,
                onProgress = loadCampaignProgress(alreadyCached, this),
                extraRetainIds = retainMediaIds,
            )
            val campaignJson = buildCampaignJson(payload, manifest)
            evaluateJs(
                """
                (async () => {
                  try {
                    window.__playlistVersion = ${payload.version};
                    await window.onCampaignReady($campaignJson, ${if (immediate) "true" else "false"});
                  } catch (e) {
                    showLoader('Playback error: ' + (e && e.message ? e.message : e));
                  }
                })();
                """.trimIndent(),
            )

            // State is committed only after the manifest, downloads and script post succeed. An
            // exception above leaves the previous campaign recorded as current.
            localPlaylistVersion = payload.version
            currentCampaignId = payload.campaignId
            currentPlaylistId = payload.playlistId
            currentStartEpoch = payload.startEpoch
            contentLoadedThisSession = true
            PlaybackEngine.currentVersion = payload.version
            PlaybackEngine.currentStatus = "playing"
            DeviceSessionStore.updatePlaylistVersion(this, payload.version)
            // Saved with the manifest so playLastKnownGoodIfCached can replay it without the
            // server, provided its media stay cached and its window has not ended.
            DeviceSessionStore.saveLastKnownGood(
                this,
                LastKnownGood(
                    campaignId = payload.campaignId,
                    playlistId = payload.playlistId,
                    version = payload.version,
                    startEpoch = payload.startEpoch,
                    windowEndsAt = payload.windowEndsAt,
                    manifest = manifest,
                    savedAt = System.currentTimeMillis(),
                ),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Campaign load failed: ${e.message}", e)
            // Unlike runAssignmentSync, this check has no 404 exception.
            if (DeviceRegistration.isGoneFromServer(e)) {
                handleDeviceUnregistered()
            } else if (contentLoadedThisSession || !playLastKnownGoodIfCached()) {
                evaluateJs("showLoader(${JSONObject.quote("Failed to load: ${e.message}")})")
            }
        } finally {
            // Runs after success and failure alike. The queued payload is cleared before the
            // recursive call, so it loads at most once.
            isLoadingCampaign = false
            val queued = queuedUpdate
            queuedUpdate = null
            if (queued != null && !isDestroyed && !isFinishing) {
                // A reload happens only if the queued payload has a higher version, nothing is
                // loaded, or it names another campaign or playlist. Example: after v3 of playlist
                // P loads, a queued v3 of P is dropped, while v4 of P or v3 of playlist Q loads.
                val stillNewer =
                    queued.version > localPlaylistVersion ||
                        !contentLoadedThisSession ||
                        currentCampaignId?.let { it != queued.campaignId } == true ||
                        currentPlaylistId?.let { it != queued.playlistId } == true
                if (stillNewer) {
                    loadCampaign(queued, immediate = !contentLoadedThisSession)
                }
            }
        }
    }

    /**
     * Serializes payload and manifest into the object the page's onCampaignReady receives. Each
     * item's cdnUrl is passed through NetworkModule.resolveDeviceReachableUrl, and callers inline
     * the result as a JavaScript literal.
     */
    private fun buildCampaignJson(payload: CampaignUpdatePayload, manifest: PlaylistManifest): String {
        val map = mapOf(
            "campaignId" to payload.campaignId,
            "playlistId" to payload.playlistId,
            "version" to payload.version,
            "startEpoch" to payload.startEpoch,
            "windowEndsAt" to payload.windowEndsAt,
            "totalDuration" to manifest.totalDuration,
            "items" to manifest.items.map { item ->
                mapOf(
                    "id" to item.id,
                    "name" to item.name,
                    "type" to item.type,
                    "duration" to item.duration,
                    "cdnUrl" to NetworkModule.resolveDeviceReachableUrl(item.cdnUrl),
                    "fileSizeBytes" to item.fileSizeBytes,
                    "fileSizeMb" to item.fileSizeMb,
                )
            },
        )
        return gson.toJson(map)
    }

    override fun onCampaignPause() {
        runOnUiThread {
            PlaybackEngine.currentStatus = "paused"
            evaluateJs("window.player.pause()")
        }
    }

    /**
     * Prefers the page's global playerResume and falls back to player.resumePlayback; with neither
     * present the script does nothing.
     */
    override fun onCampaignResume() {
        runOnUiThread {
            PlaybackEngine.currentStatus = "playing"
            evaluateJs("if (window.playerResume) window.playerResume(); else if (window.player && window.player.resumePlayback) window.player.resumePlayback();")
        }
    }

    /**
     * The assignment ETag and the loaded flag are cleared first, so any returned assignment counts
     * as new and loads immediately. Without an assignment, the next campaign is prefetched, the
     * cache trimmed and the waiting screen shown.
     */
    override fun onCampaignEnded() {
        // Re-sync the assignment right away to pick up the next scheduled campaign.
        lifecycleScope.launch {
            try {
                DeviceClient.clearAssignmentEtag()
                contentLoadedThisSession = false
                val response = DeviceClient.getMyAssignment(true) ?: return@launch
                applyServerClock(response.serverTimeUtc)
                retainMediaIds = response.retainMediaIds ?: retainMediaIds
                val assignment = response.assignment
                if (assignment != null) {
                    // Called without assignmentMutex, so only isLoadingCampaign and queuedUpdate
                    // keep it from overlapping another load. A blank id ends in
                    // idleForSchedule(null) inside loadCampaign.
                    loadCampaign(
                        CampaignUpdatePayload(
                            campaignId = assignment.currentCampaignId,
                            playlistId = assignment.playlistId,
                            version = assignment.currentPlaylistVersion,
                            startEpoch = assignment.startEpoch ?: ServerClock.nowUtc(),
                            serverTimeUtc = response.serverTimeUtc,
                            windowEndsAt = assignment.windowEndsAt,
                        ),
                        immediate = !contentLoadedThisSession,
                    )
                } else {
                    response.prefetch?.let { prefetchCampaign(it, retainMediaIds) }
                    applyCacheRetention(response)
                    idleForSchedule(response.nextEligibleAt)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Campaign handoff failed: ${e.message}", e)
                runOnUiThread {
                    contentLoadedThisSession = false
                    currentCampaignId = null
                    PlaybackEngine.currentStatus = "idle"
                    MediaCacheManager.retainOnly(retainMediaIds)
                    evaluateJs("showLoader('No active campaign')")
                }
            }
        }
    }

    /**
     * Restarts follower sync, reapplies LAN settings and the clock, then realigns the page's loop
     * to payload.startEpoch. When nothing is loaded, the current assignment loads first with that
     * same startEpoch. The second check then sees the new load and realigns as well.
     */
    override fun onForceSync(payload: ForceSyncPayload) {
        lifecycleScope.launch {
            try {
                LanSyncManager.resetFollowerSync()
                // No lanSyncKey is passed here, so the resulting SyncConfig gets null for it.
                applyLanSync(
                    locationId = payload.locationId,
                    lanSyncEnabled = payload.lanSyncEnabled,
                    tickIntervalMs = payload.lanSyncTickIntervalMs,
                    nudgeThresholdMs = payload.lanSyncNudgeThresholdMs,
                    seekThresholdMs = payload.lanSyncSeekThresholdMs,
                    leaderTimeoutMs = payload.lanSyncLeaderTimeoutMs,
                    iceServers = payload.iceServers,
                )
                applyServerClock(payload.serverTimeUtc)
                if (!contentLoadedThisSession) {
                    // A null response or missing assignment ends the force sync without any page
                    // change.
                    val response = DeviceClient.getMyAssignment() ?: return@launch
                    applyServerClock(response.serverTimeUtc)
                    val assignment = response.assignment ?: return@launch
                    loadCampaign(
                        CampaignUpdatePayload(
                            campaignId = assignment.currentCampaignId,
                            playlistId = assignment.playlistId,
                            version = assignment.currentPlaylistVersion,
                            startEpoch = payload.startEpoch,
                            serverTimeUtc = response.serverTimeUtc,
                            windowEndsAt = assignment.windowEndsAt,
                        ),
                        immediate = !contentLoadedThisSession,
                    )
                }
                if (contentLoadedThisSession) {
                    evaluateJs("window.onForceSync(${payload.startEpoch})")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Force sync failed: ${e.message}", e)
            }
        }
    }

    /**
     * A server cache policy takes priority: its three lists go to applyCachePolicy, with null
     * lists as empty. Without a policy, the cache is trimmed to the response's retain list, or to
     * the last known list when the response has none.
     */
    private fun applyCacheRetention(response: AssignmentResponse) {
        val policy = response.cachePolicy
        if (policy != null) {
            MediaCacheManager.applyCachePolicy(
                activeIds = policy.active ?: emptyList(),
                pinnedIds = policy.pinned ?: emptyList(),
                nextIds = policy.next ?: emptyList(),
            )
        } else {
            MediaCacheManager.retainOnly(response.retainMediaIds ?: retainMediaIds)
        }
    }

    /**
     * Only an enabled assignment with a location reconfigures LAN sync; otherwise LanSyncManager
     * is not called.
     */
    private fun applyLanSyncFromAssignment(assignment: DeviceAssignment?) {
        if (assignment == null || !assignment.lanSyncEnabled || assignment.locationId == null) return
        applyLanSync(
            locationId = assignment.locationId!!,
            lanSyncEnabled = assignment.lanSyncEnabled,
            tickIntervalMs = assignment.lanSyncTickIntervalMs,
            nudgeThresholdMs = assignment.lanSyncNudgeThresholdMs,
            seekThresholdMs = assignment.lanSyncSeekThresholdMs,
            leaderTimeoutMs = assignment.lanSyncLeaderTimeoutMs,
            iceServers = assignment.iceServers,
            lanSyncKey = assignment.lanSyncKey,
            leaderScore = assignment.leaderScore,
            members = assignment.lanSyncMembers,
        )
    }

    /**
     * Builds a SyncConfig for LanSyncManager.ensureEnabled and returns early without sync enabled,
     * a location and a paired device id. Missing timings take fixed defaults: tick 16, nudge 80,
     * seek 500 and leader timeout 3 × 16 = 48. Missing scores become 80, and unnamed members use
     * their device id as name.
     */
    private fun applyLanSync(
        locationId: String?,
        lanSyncEnabled: Boolean,
        tickIntervalMs: Long?,
        nudgeThresholdMs: Long?,
        seekThresholdMs: Long?,
        leaderTimeoutMs: Long?,
        iceServers: List<IceServerConfig>?,
        lanSyncKey: String? = null,
        leaderScore: Int? = null,
        members: List<LanSyncMember>? = null,
    ) {
        if (!lanSyncEnabled || locationId == null || pairedDevice?.deviceId == null) return
        // A null server list uses the built-in STUN address. A non-null list whose urls are all
        // blank gives an empty list, because the fallback applies only to null.
        val stunUrls = iceServers?.map { it.urls }?.filter { it.isNotBlank() }
            ?: listOf("stun:stun.l.google.com:19302")
        LanSyncManager.ensureEnabled(
            deviceId = pairedDevice!!.deviceId!!,
            syncConfig = SyncConfig(
                locationId = locationId,
                tickIntervalMs = tickIntervalMs ?: 16L,
                nudgeThresholdMs = nudgeThresholdMs ?: 80L,
                seekThresholdMs = seekThresholdMs ?: 500L,
                leaderTimeoutMs = leaderTimeoutMs ?: 3 * 16L,
                iceServers = stunUrls,
                lanSyncKey = lanSyncKey,
                leaderScore = leaderScore ?: 80,
                members = members?.map { SyncPeer(it.deviceId, it.name ?: it.deviceId, it.leaderScore ?: 80) } ?: emptyList(),
            ),
        )
    }

    override fun onUnregistered() {
        handleDeviceUnregistered()
    }

    /**
     * Runs once: leavingForPairing stops repeat calls from the socket and error paths. The page is
     * paused on the UI thread, local pairing is cleared, the socket detached and disconnected, and
     * the foreground service stopped before switching to pairing.
     */
    private fun handleDeviceUnregistered() {
        if (leavingForPairing || isFinishing) return
        leavingForPairing = true
        runOnUiThread {
            if (::binding.isInitialized && webViewReady) {
                evaluateJs("window.player && window.player.pause()")
            }
        }
        DeviceRegistration.clearLocalPairing(this)
        SocketManager.listener = null
        SocketManager.disconnect()
        PlayerForegroundService.stop(this)
        goToPairing()
    }

    /**
     * A connected socket triggers a sync to pick up changes made while disconnected.
     */
    override fun onConnectionChanged(connected: Boolean) {
        Log.i(TAG, "WebSocket connected=$connected")
        if (connected && webViewReady) {
            bootstrapAssignment()
        }
    }

    /**
     * Handles a schedule boundary: content is marked as not loaded so the next assignment reloads,
     * the next queue entry is tried at once, then the server is asked. Both the fallback load and
     * the sync wait on assignmentMutex.
     */
    fun onPlayerScheduleBoundary() {
        runOnUiThread {
            contentLoadedThisSession = false
            DeviceClient.clearAssignmentEtag()
            playFallbackFromQueue(currentCampaignId)
            if (!isDestroyed && !isFinishing && webViewReady) {
                bootstrapAssignment()
            }
        }
    }

    fun onPlayerLoopBoundary(startEpochMs: Long) {
        LanSyncManager.onLocalLoopRestart(startEpochMs)
    }

    override fun onOrientationChange(orientation: String) {
        runOnUiThread { applyOrientation(orientation) }
    }

    /**
     * Calling finish after starting PairingActivity closes this screen; the isFinishing check
     * makes repeated calls do nothing.
     */
    private fun goToPairing() {
        if (isFinishing) return
        startActivity(Intent(this, PairingActivity::class.java))
        finish()
    }

    /**
     * Callable from any thread; off the main thread it reposts itself with runOnUiThread. Scripts
     * are dropped, not queued, while the page is not ready or the activity is finishing, and a
     * throwing call is only logged.
     */
    fun evaluateJs(script: String) {
        if (isDestroyed || isFinishing) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread { evaluateJs(script) }
            return
        }
        if (!::binding.isInitialized || !webViewReady) return
        try {
            binding.webView.evaluateJavascript(script, null)
        } catch (e: Exception) {
            Log.w(TAG, "evaluateJs failed: ${e.message}")
        }
    }

    /**
     * Blocks the calling thread for up to 750 ms; on timeout or a null result the caller gets
     * "{}".
     */
    fun getPlaybackStateJson(): String {
        if (!::binding.isInitialized) return "{}"
        // The script's result arrives later on the UI thread; wait for it as getPlaybackPositionMs does.
        val latch = CountDownLatch(1)
        var result = "{}"
        runOnUiThread {
            binding.webView.evaluateJavascript("getPlaybackState()") { value ->
                result = value?.trim('"')?.replace("\\\"", "\"") ?: "{}"
                latch.countDown()
            }
        }
        latch.await(750, TimeUnit.MILLISECONDS)
        return result
    }

    /** Current playlist loop position in ms, read from the live player; waits up to 750 ms. */
    fun getPlaybackPositionMs(): Long {
        if (!::binding.isInitialized) return 0L
        val latch = CountDownLatch(1)
        var ms = 0L
        runOnUiThread {
            binding.webView.evaluateJavascript("getPlaybackPositionMs()") { value ->
                ms = value?.toLongOrNull() ?: 0L
                latch.countDown()
            }
        }
        // After a timeout, a late callback still writes ms but does not change the value already
        // returned.
        latch.await(750, TimeUnit.MILLISECONDS)
        return ms
    }

    /**
     * Captures the WebView's visible area into a new ARGB_8888 bitmap with PixelCopy on the
     * activity window. The coroutine resumes through PixelCopyListener, which receives the
     * continuation, the bitmap and this activity.
     */
    suspend fun captureWebViewBitmap(): Bitmap {
        check(::binding.isInitialized) { "WebView not ready" }
        return suspendCancellableCoroutine { cont ->
            val web = binding.webView
            // A zero-size view still yields a 1 × 1 bitmap, since createBitmap rejects zero
            // dimensions.
            val w = web.width.coerceAtLeast(1)
            val h = web.height.coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val src = Rect()
            // The source rect is in window coordinates; with no visible area, the view's own size
            // from the origin is used.
            web.getGlobalVisibleRect(src)
            if (src.width() <= 0 || src.height() <= 0) {
                src.set(0, 0, w, h)
            }
            // A failed PixelCopy falls back to a software draw of the WebView.
            PixelCopy.request(
                window,
                src,
                bitmap,
                PixelCopyListener(cont, bitmap, this),
                Handler(Looper.getMainLooper()),
            )
        }
    }

    /**
     * Draws the WebView into the given bitmap through a software layer, then restores the previous
     * layer type and returns the same bitmap. As a view operation it runs on the UI thread.
     */
    fun captureWebViewSoftware(bitmap: Bitmap): Bitmap {
        val canvas = Canvas(bitmap)
        val web = binding.webView
        val previousLayer = web.layerType
        web.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null)
        web.draw(canvas)
        web.setLayerType(previousLayer, null)
        return bitmap
    }

    /**
     * Requests lasting media focus once at startup; the returned status is not checked.
     */
    private fun requestPlaybackAudioFocus() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build(),
            )
            .build()
        am.requestAudioFocus(request)
    }

    /**
     * Anything other than "portrait", including null, maps to landscape. Repeating the current
     * value returns early, so orientation is not requested again.
     */
    fun applyOrientation(orientation: String?) {
        val normalized = if (orientation == "portrait") "portrait" else "landscape"
        if (currentOrientation == normalized) return
        currentOrientation = normalized
        requestedOrientation = if (normalized == "portrait") {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * Immersive sticky full screen: the status and navigation bars are hidden and the layout
     * extends under them.
     */
    private fun hideSystemUi() {
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
            android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }

    /**
     * Replays the saved campaign without a network call and reports whether it did. It returns
     * false when nothing is saved, when the saved window has ended by server time, or when the
     * manifest's media is not fully cached. It starts as an immediate load and records the
     * campaign as current, but does not rewrite the stored session.
     */
    private fun playLastKnownGoodIfCached(): Boolean {
        val saved = DeviceSessionStore.loadLastKnownGood(this) ?: return false
        if (saved.windowEndsAt != null && ServerClock.nowUtc() >= saved.windowEndsAt!!) return false
        if (!MediaCacheManager.isFullyCached(saved.manifest.items)) return false

        val payload = CampaignUpdatePayload(
            campaignId = saved.campaignId,
            playlistId = saved.playlistId,
            version = saved.version,
            startEpoch = saved.startEpoch,
            windowEndsAt = saved.windowEndsAt,
        )
        val campaignJson = buildCampaignJson(payload, saved.manifest)
        evaluateJs(
            """
            (async () => {
              try {
                window.__playlistVersion = ${saved.version};
                await window.onCampaignReady($campaignJson, true);
              } catch (e) {
                showLoader('Playback error: ' + (e && e.message ? e.message : e));
              }
            })();
            """.trimIndent(),
        )
        localPlaylistVersion = saved.version
        currentCampaignId = saved.campaignId
        currentPlaylistId = saved.playlistId
        currentStartEpoch = saved.startEpoch
        contentLoadedThisSession = true
        PlaybackEngine.currentVersion = saved.version
        PlaybackEngine.currentStatus = "playing"
        Log.w(TAG, "Playing last-known-good campaign=${saved.campaignId}")
        return true
    }

    /**
     * One pending wake-up; endOfWindow is the kind passed to armScheduleWake.
     */
    data class ScheduleAlarm(val atUtc: Long, val endOfWindow: Boolean)

    /**
     * Alarm list read by pumpScheduleAlarms; armScheduleWake replaces entries in it.
     */
    val scheduleAlarms = mutableListOf<ScheduleAlarm>()

    /**
     * Adds a uniform offset of up to ±10%, at least ±1 ms. Example: 15_000 gives jitter 1_500 and
     * nextLong(-1_500, 1_501), so the wait is 13_500 to 16_500 ms.
     */
    private fun jittered(baseMs: Long): Long {
        val jitter = (baseMs * 0.1).toLong().coerceAtLeast(1L)
        return baseMs + Random.nextLong(-jitter, jitter + 1)
    }
}

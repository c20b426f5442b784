/*
 * Restores, refreshes and clears the device's paired session. At start, tryRestoreSession loads a
 * saved session. If none is saved, it re-registers with a locally stored pairing code through
 * tryReconnect and persists the result. A loaded session has its token rotated when it is near
 * expiry, and is then checked against the assignment endpoint; a 401, 403 or 404 there wipes all
 * local pairing state. NetworkModule.authToken is shared state: it is set before the network calls
 * in tryRestoreSession and refreshAccessToken and whenever the token changes. The pairing code
 * lives in its own SharedPreferences file until a registration is persisted or pairing is cleared.
 */
package com.welviren.player.pairing

import android.content.Context
import com.welviren.player.BuildConfig
import com.welviren.player.hardware.HardwareInfoCollector
import com.welviren.player.network.DeviceClient
import com.welviren.player.network.DeviceResponse
import com.welviren.player.network.NetworkModule
import com.welviren.player.network.RegisterDeviceRequest
import com.welviren.player.network.RegisterDeviceResponse
import com.welviren.player.storage.DeviceSessionStore
import com.welviren.player.storage.PairedDevice
import retrofit2.HttpException

object DeviceRegistration {
    private const val PAIRING_PREFS = "pairing"
    private const val KEY_PAIRING_CODE = "pairing_code"
    /**
     * Twelve hours, used whenever the server returns no token lifetime.
     */
    private const val DEFAULT_TOKEN_TTL_SEC = 12 * 60 * 60
    /**
     * A token with more than one hour left is reused rather than rotated.
     */
    private const val REFRESH_AHEAD_MS = 60 * 60 * 1000L

    suspend fun tryRestoreSession(context: Context): PairedDevice? {
        val existing = DeviceSessionStore.loadPairedDevice(context)
        if (existing == null) {
            // Offline or refused, there is no session to restore yet: pairing starts over.
            val reconnect = runCatching { tryReconnect(context) }.getOrNull() ?: return null
            // tryReconnect returns non-null only when both token and device are set, so these
            // assertions hold.
            val token = reconnect.token!!
            val device = reconnect.device!!
            // expiresInSeconds is preferred over expiresIn here, the reverse of the order used in
            // refreshAccessToken.
            return persistRegistration(context, token = token, device = device, expiresInSeconds = reconnect.expiresInSeconds ?: reconnect.expiresIn)
        }
        NetworkModule.authToken = existing.deviceJwt
        // If rotation fails, the stored session is kept instead of being dropped.
        val refreshed = try {
            refreshAccessToken(context, existing) ?: existing
        } catch (_: Exception) {
            existing
        }
        // Checks whether the server still knows the device. Only 401, 403 or 404 counts as
        // removal; other failures, such as no network, keep the session.
        try {
            DeviceClient.getMyAssignment()
            return refreshed
        } catch (e: Exception) {
            if (isGoneFromServer(e)) {
                clearLocalPairing(context)
                return null
            }
            return refreshed
        }
    }

    // Registers with the current pairing code; returns the response only once the server reports the device as registered.
    suspend fun tryReconnect(context: Context): RegisterDeviceResponse? {
        val hardware = HardwareInfoCollector.collect(context)
        val deviceId = DeviceSessionStore.get(context)?.deviceId
        val request = RegisterDeviceRequest(
            loadOrCreatePairingCode(context),
            deviceId,
            hardware.hostname,
            "Android",
            hardware.osVersion,
            hardware.cpuModel,
            hardware.ramGb.toInt(),
            hardware.storageGb,
            hardware.storageFreeGb,
            hardware.screenResolution,
            BuildConfig.VERSION_NAME,
            hardware.serialNumber,
            hardware.macAddress,
            hardware.ipAddress,
            "landscape",
        )
        val response = NetworkModule.api.registerDevice(request)
        return if (response.status == "registered" && response.token != null && response.device != null) response else null
    }

    suspend fun persistRegistration(
        context: Context,
        token: String,
        device: DeviceResponse,
        expiresInSeconds: Int? = null,
    ): PairedDevice {
        clearPairingCode(context)
        NetworkModule.authToken = token
        // A floor of 60 seconds applies, so an expiresInSeconds of 0 or 10 still gives a token
        // valid for one minute.
        val ttlSeconds = (expiresInSeconds ?: DEFAULT_TOKEN_TTL_SEC).coerceAtLeast(60)
        val paired = PairedDevice(
            device.id,
            device.organisationId,
            token,
            device.name,
            pairedAt = System.currentTimeMillis(),
            tokenExpiresAt = System.currentTimeMillis() + ttlSeconds * 1000L,
        )
        DeviceSessionStore.save(context, paired)
        return paired
    }

    fun clearLocalPairing(context: Context) {
        DeviceSessionStore.clear(context)
        clearPairingCode(context)
        NetworkModule.authToken = null
        DeviceClient.clearAssignmentEtag()
    }

    fun isGoneFromServer(error: Throwable): Boolean {
        val code = (error as? HttpException)?.code()
        return code == 401 || code == 403 || code == 404
    }

    suspend fun refreshAccessToken(context: Context, current: PairedDevice? = null): PairedDevice? {
        val session = current ?: DeviceSessionStore.get(context) ?: return null
        // The current token is set first so rotateToken authenticates with it.
        NetworkModule.authToken = session.deviceJwt
        val remaining = session.tokenExpiresAt - System.currentTimeMillis()
        // An expiry of zero or less forces rotation. So does 30 minutes remaining, since that is
        // under REFRESH_AHEAD_MS.
        if (session.tokenExpiresAt > 0 && remaining > REFRESH_AHEAD_MS) {
            return session
        }
        val response = NetworkModule.api.rotateToken()
        val ttlSeconds = (response.expiresIn ?: response.expiresInSeconds ?: DEFAULT_TOKEN_TTL_SEC).coerceAtLeast(60)
        val updated = session.copy(
            deviceJwt = response.token,
            tokenExpiresAt = System.currentTimeMillis() + ttlSeconds * 1000L,
        )
        NetworkModule.authToken = updated.deviceJwt
        DeviceSessionStore.save(context, updated)
        return updated
    }

    fun loadOrCreatePairingCode(context: Context): String {
        val prefs = context.getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString(KEY_PAIRING_CODE, null)
        // The same code is reused across restarts until clearPairingCode removes it.
        if (existing != null) return existing
        val code = PairingCodeGenerator.generate()
        prefs.edit().putString(KEY_PAIRING_CODE, code).apply()
        return code
    }

    fun clearPairingCode(context: Context) {
        context.getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
            .edit().remove(KEY_PAIRING_CODE).apply()
    }
}

/*
 * Keeps pairing credentials and a last-known-good playlist snapshot as Gson JSON strings under two
 * keys of one private SharedPreferences file. Reads return null for missing or unparsable data.
 * Writes use apply, so they are committed asynchronously.
 */
package com.welviren.player.storage

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

/**
 * Persists pairing credentials, the last playlist version and the last-known-good playlist.
 */
object DeviceSessionStore {
    private const val PREFS = "device_session"
    private const val KEY_DEVICE = "paired_device"
    private const val KEY_LAST_GOOD = "last_known_good"
    private val gson = Gson()

    fun loadPairedDevice(context: Context): PairedDevice? {
        val prefs = prefs(context)
        val json = prefs.getString(KEY_DEVICE, null) ?: return null
        return try {
            // A record with a blank deviceId or deviceJwt counts as unpaired and yields null.
            gson.fromJson(json, PairedDevice::class.java)?.takeIf {
                it.deviceId.isNotBlank() && it.deviceJwt.isNotBlank()
            }
        } catch (e: Exception) {
            null
        }
    }

    fun save(context: Context, device: PairedDevice) {
        prefs(context).edit().putString(KEY_DEVICE, gson.toJson(device)).apply()
    }

    fun updatePlaylistVersion(context: Context, version: Int) {
        // Does nothing when no valid pairing is stored, so a version is never saved without
        // credentials.
        val current = loadPairedDevice(context) ?: return
        save(context, current.copy(playlistVersion = version))
    }

    fun saveLastKnownGood(context: Context, entry: LastKnownGood) {
        prefs(context).edit().putString(KEY_LAST_GOOD, gson.toJson(entry)).apply()
    }

    fun loadLastKnownGood(context: Context): LastKnownGood? {
        val json = prefs(context).getString(KEY_LAST_GOOD, null) ?: return null
        return try {
            gson.fromJson(json, LastKnownGood::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun clearLastKnownGood(context: Context) {
        prefs(context).edit().remove(KEY_LAST_GOOD).apply()
    }

    fun clear(context: Context) {
        // Both keys are removed in one edit, so a cleared pairing leaves no stale fallback
        // playlist behind.
        prefs(context).edit().remove(KEY_DEVICE).remove(KEY_LAST_GOOD).apply()
    }

    fun get(context: Context): PairedDevice? = loadPairedDevice(context)

    /**
     * Uses the application context, so any context passed in reads the same file.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}

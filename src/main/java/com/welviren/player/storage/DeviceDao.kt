/*
 * Exposes the paired device id, or null when no valid pairing is stored.
 */
package com.welviren.player.storage

import android.content.Context

class DeviceDao(private val context: Context) {
    fun getDevice(): DeviceRecord? = DeviceSessionStore.get(context)?.let { DeviceRecord(it.deviceId) }
}

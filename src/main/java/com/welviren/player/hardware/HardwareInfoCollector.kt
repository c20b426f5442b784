/*
 * Builds a HardwareInfo snapshot from system services, Build fields, StatFs on the app's files
 * directory, and the first up, non-loopback network interface that has an IPv4 address. Steps that
 * can throw are wrapped in runCatching, so a failure leaves that field null instead of failing the
 * whole call.
 */
package com.welviren.player.hardware

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.StatFs
import android.provider.Settings
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Reads this device's details for the pairing announce and the heartbeat. A value Android won't
 * give is null.
 */
object HardwareInfoCollector {
    private const val GB = 1024.0 * 1024.0 * 1024.0

    data class HardwareInfo(
        val hostname: String,
        val osVersion: String?,
        val cpuModel: String?,
        val ramGb: Double,
        val storageGb: Double?,
        val storageFreeGb: Double?,
        val screenResolution: String?,
        val serialNumber: String?,
        val macAddress: String?,
        val ipAddress: String?,
    )

    fun collect(context: Context): HardwareInfo {
        val memory = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        /**
         * StatFs on filesDir measures the volume that holds app data; if it throws, both storage
         * figures are null.
         */
        val stat = runCatching { StatFs(context.filesDir.path) }.getOrNull()
        val metrics = context.resources.displayMetrics
        /**
         * The MAC and the IP come from the same interface, so both describe one adapter; if no
         * interface qualifies, or enumeration throws, both are null.
         */
        val network = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .firstNotNullOfOrNull { nic ->
                    nic.inetAddresses.toList().firstOrNull { it is Inet4Address }?.let { nic to it }
                }
        }.getOrNull()
        /**
         * hostname falls back to Build.MODEL when the device name setting is unset. getSerial
         * throws without the required permission, which leaves serialNumber null, and the UNKNOWN
         * placeholder is also mapped to null.
         */
        return HardwareInfo(
            hostname = Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?: Build.MODEL,
            osVersion = Build.VERSION.RELEASE,
            cpuModel = Build.HARDWARE,
            ramGb = gb(memory.totalMem),
            storageGb = stat?.let { gb(it.totalBytes) },
            storageFreeGb = stat?.let { gb(it.availableBytes) },
            screenResolution = "${metrics.widthPixels}x${metrics.heightPixels}",
            serialNumber = runCatching { Build.getSerial() }.getOrNull()?.takeIf { it != Build.UNKNOWN },
            macAddress = network?.first?.hardwareAddress?.joinToString(":") { "%02x".format(it) },
            ipAddress = network?.second?.hostAddress,
        )
    }

    /**
     * Converts bytes to GiB rounded to two decimals: 1_610_612_736 gives 1.5, and 1_000_000_000
     * gives 0.9313 × 100 = 93.13, which rounds to 93, giving 0.93.
     */
    private fun gb(bytes: Long): Double = Math.round(bytes / GB * 100) / 100.0
}

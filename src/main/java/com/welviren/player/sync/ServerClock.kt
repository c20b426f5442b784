package com.welviren.player.sync

/**
 * Server time as seen from this device: device time plus the offset of the last server time seen.
 */
object ServerClock {
    @Volatile
    private var offsetMs = 0L

    /** A null server time leaves the offset as it is. */
    fun applyServerTime(serverTimeUtc: Long?) {
        if (serverTimeUtc == null) return
        offsetMs = serverTimeUtc - System.currentTimeMillis()
    }

    fun getOffsetMs(): Long = offsetMs

    fun nowUtc(): Long = System.currentTimeMillis() + offsetMs
}

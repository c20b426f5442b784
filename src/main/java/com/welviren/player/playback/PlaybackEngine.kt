/*
 * Process-wide relay that forwards seek, rate, loop-restart and LAN tick calls to handlers
 * registered elsewhere, and reads the playback position through a provider; each call does nothing
 * while its handler is unset.
 */
package com.welviren.player.playback

object PlaybackEngine {
    var seekHandler: ((Long) -> Unit)? = null
    var rateHandler: ((Double) -> Unit)? = null
    var loopRestartHandler: ((Long) -> Unit)? = null
    var lanTickHandler: ((Long, Long, String, Long) -> Unit)? = null

    @Volatile
    var currentStatus: String = "idle"

    @Volatile
    var currentVersion: Int = 0

    var positionProvider: (() -> Long)? = null

    /**
     * Reports 0 when no position provider is registered.
     */
    fun getCurrentPositionMs(): Long = positionProvider?.invoke() ?: 0L

    fun seekTo(positionMs: Long) {
        seekHandler?.invoke(positionMs)
    }

    fun setPlaybackRate(rate: Double) {
        rateHandler?.invoke(rate)
    }

    fun restartLoop(startEpochMs: Long) {
        loopRestartHandler?.invoke(startEpochMs)
    }

    fun onLanTick(leaderTime: Long, position: Long, kind: String, startEpoch: Long) {
        lanTickHandler?.invoke(leaderTime, position, kind, startEpoch)
    }
}

/*
 * Suspends until server time reaches the alarm, then records the wake and drops the alarms at that
 * time. It then clears the assignment ETag and reruns bootstrapAssignment and pumpScheduleAlarms.
 * An end-of-window alarm first also stops the page player and starts fallback playback.
 */
package com.welviren.player

import com.welviren.player.network.DeviceClient
import com.welviren.player.sync.ServerClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.waitForScheduleAlarm(
        next: MainActivity.ScheduleAlarm,
        activity: MainActivity
) {
    // 按服务器时间循环等待到定时点
    while (isActive) {
        val remaining = next.atUtc - ServerClock.nowUtc()
        if (remaining <= 0L) break
        // 细粒度休眠，配合 isActive 停止立即响应
        delay(remaining.coerceAtMost(50L))
    }

    activity.lastWakeAtUtc = next.atUtc
    // This removes every alarm at this time, whatever its endOfWindow value.
    activity.scheduleAlarms.removeAll { it.atUtc == next.atUtc }

    // The wake is recorded even when the activity is closing or the WebView is not ready.
    if (activity.isDestroyed || activity.isFinishing || !activity.webViewReady) return

    if (next.endOfWindow) {
        activity.contentLoadedThisSession = false
        // 立刻回退播放并重拉
        DeviceClient.clearAssignmentEtag()
        activity.evaluateJs(
                "try { if (window.player && window.player.stopForSchedule) window.player.stopForSchedule(false); } catch (e) {}"
        )
        activity.playFallbackFromQueue(activity.currentCampaignId)
    } else {
        // 窗口开始，也需要重拉
        DeviceClient.clearAssignmentEtag()
    }

    activity.bootstrapAssignment()
    activity.pumpScheduleAlarms()
}

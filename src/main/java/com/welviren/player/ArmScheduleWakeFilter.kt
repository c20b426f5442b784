/*
 * Builds a predicate keeping alarms whose endOfWindow equals the given flag.
 */
package com.welviren.player

fun armScheduleWakeFilter(endOfWindow: Boolean): ((MainActivity.ScheduleAlarm) -> Boolean) {
    return { it.endOfWindow == endOfWindow }
}

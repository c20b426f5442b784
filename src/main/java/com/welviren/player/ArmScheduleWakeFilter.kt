package com.welviren.player

/**
 * Builds a predicate matching alarms whose endOfWindow flag equals the given value.
 */
fun ArmScheduleWakeFilter(endOfWindow: Boolean): ((MainActivity.ScheduleAlarm) -> Boolean) {
    return { it.endOfWindow == endOfWindow }
}

/*
 * Orders schedule alarms by their atUtc time, earliest first, using compareValues.
 */
package com.welviren.player

import kotlin.comparisons.compareValues

class AtUtcComparator : Comparator<MainActivity.ScheduleAlarm> {
    override fun compare(a: MainActivity.ScheduleAlarm, b: MainActivity.ScheduleAlarm) =
            compareValues(a.atUtc, b.atUtc)
}

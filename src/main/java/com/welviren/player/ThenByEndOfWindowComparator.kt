/*
 * Wraps another comparator and breaks only its ties by endOfWindow, putting true before false.
 */
package com.welviren.player

import kotlin.comparisons.compareValues

class ThenByEndOfWindowComparator(private val previous: Comparator<MainActivity.ScheduleAlarm>) :
        Comparator<MainActivity.ScheduleAlarm> {
    override fun compare(a: MainActivity.ScheduleAlarm, b: MainActivity.ScheduleAlarm): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            // The arguments are swapped, so the order is descending. Since false sorts below true,
            // an end-of-window alarm comes first.
            compareValues(
                    b.endOfWindow,
                    a.endOfWindow
            ) // prioritize end-of-window before other same-second alarms
        }
    }
}

/*
 * Orders events by their start time, earliest first.
 */
package co.raldevio.workspace

import kotlin.comparisons.compareValues

class EventStartComparator : Comparator<Ev> {
    override fun compare(a: Ev, b: Ev): Int = compareValues(a.start, b.start)
}

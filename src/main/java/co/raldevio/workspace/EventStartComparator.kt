package co.raldevio.workspace

import kotlin.comparisons.compareValues

class EventStartComparator : Comparator<Ev> {
    /**
     * Ties return 0; sortedWith is stable, so equal starts keep their order in events.
     */
    override fun compare(p1: Ev, p2: Ev): Int = compareValues(p1.start, p2.start)
}

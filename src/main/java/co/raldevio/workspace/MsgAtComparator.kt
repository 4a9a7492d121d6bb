package co.raldevio.workspace

import kotlin.comparisons.compareValues

// Orders messages by their timestamp, oldest first.
private class MsgAtComparator : Comparator<Msg> {
    /**
     * Equal timestamps compare as 0, so a stable sort keeps their order.
     */
    override fun compare(a: Msg, b: Msg): Int = compareValues(a.at, b.at)
}

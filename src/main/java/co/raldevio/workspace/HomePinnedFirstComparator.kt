package co.raldevio.workspace

import kotlin.Pair

class HomePinnedFirstComparator : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        val paring =
            (o as Pair<*, *>).first as CharSequence
        val second =
            (o1 as Pair<*, *>).first as CharSequence
        // False sorts before true, so pairs with an empty first string come first.
        return compareValues(paring.length > 0, second.length > 0)
    }
}

/*
 * Breaks ties in the base comparator by comparing teamName of each Pair's first String. Both
 * arguments must be Pairs whose first value is a String, or the casts throw.
 */
package co.raldevio.workspace

import kotlin.Pair

class HomeTeamNameComparator(
    private val base: Comparator<Any?>
) : Comparator<Any?> {
    override fun compare(
        o: Any?,
        o1: Any?
    ): Int {
        val compare = this.base.compare(o, o1)
        if (compare == 0) {
            val teamName1 = teamName(
                (o as Pair<*, *>).first as String
            )
            val teamName2 = teamName(
                (o1 as Pair<*, *>).first as String
            )
            return compareValues(teamName1, teamName2)
        }
        return compare
    }
}

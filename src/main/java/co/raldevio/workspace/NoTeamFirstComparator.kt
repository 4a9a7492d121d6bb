/*
 * Puts Pairs whose first text is empty before those with non-empty text, since false sorts before
 * true; any two non-empty ones compare equal.
 */
package co.raldevio.workspace

import kotlin.Pair

class NoTeamFirstComparator : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        val teamA =
            (o as Pair<*, *>).first as CharSequence
        val teamB =
            (o1 as Pair<*, *>).first as CharSequence
        return compareValues(teamA.length > 0, teamB.length > 0)
    }
}

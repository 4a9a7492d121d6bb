/*
 * Groups reaction strings by their own value, so eachCount() tallies them. For example, [a, b, a]
 * gives a=2, b=1.
 */
package co.raldevio.workspace

import kotlin.collections.Grouping

class ReactionGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}

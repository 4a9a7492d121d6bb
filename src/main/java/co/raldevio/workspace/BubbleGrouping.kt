/*
 * Groups strings by their own value for Kotlin Grouping operations, so eachCount tallies
 * duplicates.
 */
package co.raldevio.workspace

class BubbleGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {

    override fun sourceIterator(): Iterator<String> {
        return source.iterator()
    }

    override fun keyOf(element: String): String {
        return element
    }
}

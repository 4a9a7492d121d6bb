/*
 * Turns a per-item key lambda into a key lookup by list index.
 */
package co.raldevio.workspace

class PollItemKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}

/*
 * Adapts a per-item key function to index lookups over a fixed list.
 */
package co.raldevio.workspace

class DaysKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}

/*
 * Adapts a per-item content-type function to index lookups over a fixed list.
 */
package co.raldevio.workspace

class DaysContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

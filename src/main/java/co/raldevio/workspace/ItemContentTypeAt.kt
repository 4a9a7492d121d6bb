/*
 * Adapts a per-item content-type function into a lookup by list index, reading the item from the
 * captured list.
 */
package co.raldevio.workspace

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-item content-type function into a lookup by list position, by indexing into the item
 * list first.
 */
package co.raldevio.workspace

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}

/*
 * Adapts a per-item key function into a lookup by list index, reading the item from the captured
 * list.
 */
package co.raldevio.workspace

class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

package co.raldevio.workspace

/** The per-index stable key forwarded to the underlying `items`. */
internal class GalleryItemsKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

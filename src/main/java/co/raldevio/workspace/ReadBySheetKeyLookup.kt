package co.raldevio.workspace

// Maps an index to the key of the item at that position.
internal class ReadBySheetKeyLookup(
    val k: (Any?) -> Any,
    val items: List<Any?>,
) : (Int) -> Any {
    /**
     * i must lie within items, else items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) = k(items[i])
}

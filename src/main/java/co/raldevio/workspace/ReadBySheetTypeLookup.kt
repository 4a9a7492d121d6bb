package co.raldevio.workspace

// Maps an index to the content type of the item at that position.
internal class ReadBySheetTypeLookup(
    val ct: (Any?) -> Any?,
    val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must lie within items, else items[i] throws IndexOutOfBoundsException.
     */
    override fun invoke(i: Int) = ct(items[i])
}

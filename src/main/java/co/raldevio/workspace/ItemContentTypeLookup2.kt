package co.raldevio.workspace

/**
 * Maps position i to contentType(items[i]), and null is allowed.
 */
private class ItemContentTypeLookup2(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}

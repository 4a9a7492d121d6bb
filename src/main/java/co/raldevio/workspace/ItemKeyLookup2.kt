package co.raldevio.workspace

/**
 * Maps position i to key(items[i]), and i must lie within items.
 */
private class ItemKeyLookup2(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(i: Int): Any = key(items[i])
}

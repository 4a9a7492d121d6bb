package co.raldevio.workspace

/** Maps a list position to the key of the item at that position. */
private class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * Looks up the key from the item at position i, so i must lie within items.
     */
    override operator fun invoke(i: Int): Any = key(items[i])
}

package co.raldevio.workspace

// Maps an item index to the key of the message at that index.
internal class ThreadSheetItemKey(private val key: (Msg) -> Any, private val items: List<Msg>) : (Int) -> Any {
    /**
     * Index must be below items.size, or the lookup throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}

package co.raldevio.workspace

/**
 * Resolves an index to its item's key; an out-of-range index throws.
 */
internal fun <T> SharedTabItemsDefault6(key: (T) -> Any, items: List<T>) =
    { idx: Int -> key(items[idx]) }

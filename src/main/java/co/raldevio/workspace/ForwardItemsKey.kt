package co.raldevio.workspace

// Looks up the key of the item at an index.
fun ForwardItemsKey(key: (Any?) -> Any, items: List<Any?>): (Int) -> Any = { index ->
    key(items[index])
}

package co.raldevio.workspace

// Looks up the content type of the item at an index.
fun ForwardItemsContentType(
    contentType: (Any?) -> Any?,
    items: List<Any?>
): (Int) -> Any? = { index ->
    contentType(items[index])
}

/*
 * Maps index i to key(items[i]), the key of that list item.
 */
package co.raldevio.workspace

private class ItemKeyFunction(
    private val key: (Any) -> Any,
    private val items: List<Chan>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key.invoke(items[i])
}

/*
 * Maps index i to contentType(items[i]); an index outside items throws.
 */
package co.raldevio.workspace

private class ItemContentTypeFunction(
    private val contentType: (Any) -> Any?,
    private val items: List<Chan>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType.invoke(items[i])
}

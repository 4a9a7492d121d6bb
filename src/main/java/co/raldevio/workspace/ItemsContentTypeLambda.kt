/*
 * Returns the content type of the item at a numeric index.
 */
package co.raldevio.workspace

class ItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = contentType(items[(p1 as Number).toInt()])
}

/*
 * Maps an index to contentType applied to that item of items, so index 2 yields
 * contentType(items[2]).
 */
package co.raldevio.workspace


class ItemContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

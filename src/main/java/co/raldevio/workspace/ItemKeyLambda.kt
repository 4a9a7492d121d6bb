/*
 * Maps an index to key applied to the item at that index; out-of-range indexes throw.
 */
package co.raldevio.workspace


class ItemKeyLambda(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(`index`: Int): Any? = key.invoke(items[`index`])
}

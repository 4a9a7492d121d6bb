/*
 * Maps an index to key applied to the item at that index; out-of-range indexes throw.
 */
package co.raldevio.workspace

import kotlin.jvm.internal.Lambda

class ItemKeyLambda(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(`index`: Int): Any? = key.invoke(items[`index`])
}

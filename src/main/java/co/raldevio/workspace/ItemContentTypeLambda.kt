/*
 * Maps an index to contentType applied to that item of items, so index 2 yields
 * contentType(items[2]).
 */
package co.raldevio.workspace

import kotlin.jvm.internal.Lambda

class ItemContentTypeLambda(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

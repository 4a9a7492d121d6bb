/*
 * Ignores its argument and returns null, so all items share one content type.
 */
package co.raldevio.workspace

import kotlin.jvm.internal.Lambda

/** Default content type for lazy list items: always null. */
object NullContentType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(`it`: Any?): Void? {
        return null
    }
}

/*
 * Ignores its argument and returns null, so all items share one content type.
 */
package co.raldevio.workspace

/** Default content type for lazy list items: always null. */
object NullContentType : (Any?) -> Any? {
    override fun invoke(`it`: Any?): Any? {
        return null
    }
}

/*
 * Maps a list index to its item's content type through the lambda.
 */
package co.raldevio.workspace

class PollContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}

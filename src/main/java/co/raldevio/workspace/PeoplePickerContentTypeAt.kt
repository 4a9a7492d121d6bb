/*
 * Turns a per-item content-type function into one looked up by list index.
 */
package co.raldevio.workspace

class PeoplePickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}

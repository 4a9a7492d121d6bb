/*
 * Turns a per-item key function into one looked up by list index.
 */
package co.raldevio.workspace

class PeoplePickerKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(item)
    }
}

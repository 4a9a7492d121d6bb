/*
 * Function that ignores its item and always returns null.
 */
package co.raldevio.workspace

object PeoplePickerNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

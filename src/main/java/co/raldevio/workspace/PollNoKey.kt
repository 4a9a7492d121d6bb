/*
 * A key function that returns null for every item, giving no key.
 */
package co.raldevio.workspace

object PollNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}

/*
 * Key function that returns null for every item, shared through a single INSTANCE.
 */
package co.raldevio.workspace

// Default item key: none.
class ItemsDefaultKey : (Any?) -> Nothing? {

    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ItemsDefaultKey()
    }
}

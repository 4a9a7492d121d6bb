/*
 * Returns null for every index, after reading items[index], which throws if the index is out of
 * range.
 */
package co.raldevio.workspace

class HomeItemType(
    private val items: List<Chan>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        items[index]
        return null
    }
}

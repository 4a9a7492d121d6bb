/*
 * Turns a two-argument key function into an index-only lookup by taking the channel at that index.
 */
package co.raldevio.workspace

class HomeItemKey(
    private val key: (Int, Chan) -> Any?,
    private val items: List<Chan>
) : (Int) -> Any? {
    override fun invoke(
        index: Int
    ): Any? {
        return key(
            index,
            items[index]
        )
    }
}

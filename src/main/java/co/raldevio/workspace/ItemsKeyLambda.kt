package co.raldevio.workspace

// Maps a list index to the key of the item at that index.
class ItemsKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : Function1<Any?, Any?> {
    /**
     * Throws if the argument isn't a Number or the index is out of range.
     */
    override fun invoke(p1: Any?): Any? = key(items[(p1 as Number).toInt()])
}

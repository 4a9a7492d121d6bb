package co.raldevio.workspace

// Returns null for every item.
object ForwardItemsNullKey : (Any?) -> Nothing? {
    /**
     * Nothing? is a subtype of Any?, so this fits ForwardItemsKey's key parameter.
     */
    override fun invoke(item: Any?): Nothing? = null
}

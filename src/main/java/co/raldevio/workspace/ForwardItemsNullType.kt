package co.raldevio.workspace

// Returns null for every item.
object ForwardItemsNullType : (Any?) -> Nothing? {
    /**
     * Nothing? is a subtype of Any?, so this fits ForwardItemsContentType's contentType parameter.
     */
    override fun invoke(item: Any?): Nothing? = null
}

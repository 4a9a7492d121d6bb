package co.raldevio.workspace

// Default content type for the read-by list: null for every item.
internal object ReadBySheetNullType : (Any?) -> Any? {
    /**
     * Every item gets the same null type, so none is told apart.
     */
    override fun invoke(item: Any?): Any? = null
}

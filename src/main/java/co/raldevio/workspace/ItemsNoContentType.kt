package co.raldevio.workspace

// Default content type for list items: none.
class ItemsNoContentType : Function1<Any?, Any?> {
    /**
     * Every item gets the same null content type, whatever its index.
     */
    override fun invoke(p1: Any?): Any? = null
}

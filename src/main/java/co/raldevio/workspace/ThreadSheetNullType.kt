package co.raldevio.workspace

// Default content type for LazyColumn items: always null.
internal object ThreadSheetNullType : (Any?) -> Any? {
    /**
     * Null is LazyColumn's own default, so every message shares one content type.
     */
    override fun invoke(p1: Any?): Any? = null
}

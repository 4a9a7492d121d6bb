package co.raldevio.workspace

/**
 * Every item gets the same null content type, whatever it holds.
 */
object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}

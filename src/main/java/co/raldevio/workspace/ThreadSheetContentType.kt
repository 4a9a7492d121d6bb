package co.raldevio.workspace

// Maps an item index to the content type of the message at that index.
internal class ThreadSheetContentType(private val contentType: (Msg) -> Any?, private val items: List<Msg>) : (Int) -> Any? {
    /**
     * Same index rule as the key lookup: indices must fit this items list.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

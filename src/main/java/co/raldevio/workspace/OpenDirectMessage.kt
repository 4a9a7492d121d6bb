/*
 * Finds the direct chat with the message's author and passes it to onOpen. A null result does
 * nothing.
 */
package co.raldevio.workspace

class OpenDirectMessage(
    private val sel: Msg,
    private val onOpen: (String) -> Unit,
) {
    suspend operator fun invoke() {
        val s = Store.dmWith(sel.byId)
        if (s != null) {
            onOpen(s)
        }
    }
}

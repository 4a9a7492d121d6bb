/*
 * Asks Store.dmWith for the person's chat id. When one is returned, it dismisses and then opens
 * that chat.
 */
package co.raldevio.workspace

internal class NewChatOpenCoroutine(
    private val p: Person,
    private val onDismiss: () -> Unit,
    private val onOpen: (String) -> Unit,
) {
    suspend operator fun invoke() {
        Store.dmWith(p.id)?.let { id -> onDismiss(); onOpen(id) }
    }
}

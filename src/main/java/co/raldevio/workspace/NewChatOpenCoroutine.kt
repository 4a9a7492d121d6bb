package co.raldevio.workspace

private class NewChatOpenCoroutine(
    private val p: Person,
    private val onDismiss: () -> Unit,
    private val onOpen: (String) -> Unit,
) {
    suspend inline operator fun invoke() {
        // A null id leaves the sheet open. The sheet is dismissed before the chat opens.
        Store.dmWith(p.id)?.let { id -> onDismiss(); onOpen(id) }
    }
}

package co.raldevio.workspace

import androidx.compose.runtime.State

/** Look up the saved-messages chat (the direct chat with me) and open it when one is returned. */
suspend fun openSavedMessages(dataState: State<Data>, onOpen: (String) -> Unit) {
    // With no me or no direct chat, onOpen is never called.
    val me = dataState.value.me ?: return
    val d = Store.dmWith(me.id) ?: return
    onOpen(d)
}

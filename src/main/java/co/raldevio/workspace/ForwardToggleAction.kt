package co.raldevio.workspace

import androidx.compose.runtime.MutableState

// Adds the chat to the forward targets, or takes it out if it is already there.
internal fun ForwardToggleAction(
    on: Boolean,
    chat: Chan,
    toState: MutableState<Set<String>>
): () -> Unit = {
    toState.value = if (on) toState.value - chat.id else toState.value + chat.id
}

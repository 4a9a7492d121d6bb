package co.raldevio.workspace

import androidx.compose.runtime.MutableState

// Same toggle as a checked-change handler; the new checked value is not used.
internal fun ForwardToggleSwitch(
    on: Boolean,
    chat: Chan,
    toState: MutableState<Set<String>>
): (Boolean) -> Unit = { _ ->
    toState.value = if (on) toState.value - chat.id else toState.value + chat.id
}

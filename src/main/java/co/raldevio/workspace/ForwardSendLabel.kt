package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ForwardSendLabel(toState: androidx.compose.runtime.MutableState<Set<String>>) {
    // The count appears only for two or more chats, e.g. "Send (3)".
    androidx.compose.material3.Text("Send" + (if (toState.value.size > 1) " (${toState.value.size})" else ""))
}

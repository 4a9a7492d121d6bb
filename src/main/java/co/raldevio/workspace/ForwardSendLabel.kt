/*
 * Renders the send label, adding the target count only when more than one chat is chosen.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.ForwardSendLabel(toState: MutableState<Set<String>>) {
    // For example, three targets show "Send (3)".
    Text("Send" + (if (toState.value.size > 1) " (${toState.value.size})" else ""))
}

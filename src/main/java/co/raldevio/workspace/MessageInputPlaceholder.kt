/*
 * Shows a muted "Type a message" hint only while the text state is empty, and draws the inner
 * field content after it.
 */
package co.raldevio.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

@Composable
fun MessageInputPlaceholder(look: Look, text: MutableState<String>, inner: @Composable () -> Unit) {
    if (text.value.isEmpty()) {
        Text(
            "Type a message",
            color = look.muted,
            fontSize = 17.sp,
        )
    }
    inner()
}

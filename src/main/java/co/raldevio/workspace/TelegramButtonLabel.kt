/*
 * Button text that shows a waiting prompt while the waiting flag from Telegram linking is true.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.TelegramButtonLabel(waiting: MutableState<Boolean>) {
    Text(if (waiting.value) "Waiting for you to tap Start in Telegram…" else "Connect Telegram")
}

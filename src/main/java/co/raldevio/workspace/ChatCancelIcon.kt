/*
 * Draws the muted close icon that serves as the chat's cancel control.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ChatCancelIcon(look: Look) {
    Icon(Icons.Filled.Close, contentDescription = "Cancel", tint = look.muted)
}

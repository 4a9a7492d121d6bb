/*
 * Draws the Shortcut material glyph as the Forward action icon, tinted with the look's ink colour.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ForwardIcon(look: Look) {
    Icon(
        Icons.Filled.Shortcut,
        "Forward",
        tint = look.ink,
    )
}

/*
 * Draws the copy icon tinted with the look's ink colour, with Copy as its content description.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun CopyIcon(look: Look) {
    Icon(
        Icons.Filled.ContentCopy,
        "Copy",
        tint = look.ink,
    )
}

/*
 * Draws the close icon with the description Stop selecting, tinted with the look's ink colour.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun SelectionCloseIcon(look: Look) {
    Icon(
        Icons.Filled.Close,
        "Stop selecting",
        tint = look.ink,
    )
}

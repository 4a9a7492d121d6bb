/*
 * Draws a filled close icon labelled "Remove" for accessibility and tinted with the muted colour
 * of the supplied Look; invoke must run inside composition.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class MeetingEditorRemoveIcon(private val look: Look) {
    @Composable
    operator fun invoke() {
        Icon(
            Icons.Filled.Close,
            contentDescription = "Remove",
            tint = look.muted,
        )
    }
}

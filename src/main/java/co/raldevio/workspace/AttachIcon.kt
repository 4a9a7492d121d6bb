/*
 * Draws the attach-file icon, tinted with the look's muted colour and labelled Attach for screen
 * readers.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun AttachIcon(look: Look) {
    Icon(
        Icons.Filled.AttachFile,
        "Attach",
        tint = look.muted,
    )
}

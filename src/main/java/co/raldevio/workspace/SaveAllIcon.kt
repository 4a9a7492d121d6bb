/*
 * Draws the download icon used for the Save all action, tinted with the look's ink colour.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun SaveAllIcon(look: Look) {
    Icon(
        Icons.Filled.Download,
        "Save all",
        tint = look.ink,
    )
}

/*
 * Draws the share icon tinted with the look's ink colour and described as Share.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun ShareIcon(look: Look) {
    Icon(
        Icons.Filled.Share,
        "Share",
        tint = look.ink,
    )
}

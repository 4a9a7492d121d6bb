/*
 * Draws a horizontal three-dot icon tinted with look.ink when the instance is invoked.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class ChatScreenMoreIcon(private val look: Look) {
    @Composable
operator fun invoke() {
    // "More" is the accessibility label.
    Icon(Icons.Filled.MoreHoriz, "More", tint = look.ink)
}

}

/*
 * Draws an outlined video-camera icon tinted with look.ink when the instance is invoked.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class ChatScreenVideoIcon(private val look: Look) {
    @Composable
operator fun invoke() {
    // "Video call" is the accessibility label.
    Icon(Icons.Outlined.Videocam, "Video call", tint = look.ink)
}

}

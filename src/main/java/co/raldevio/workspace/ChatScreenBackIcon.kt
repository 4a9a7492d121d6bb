/*
 * Draws a back arrow tinted with look.ink when the instance is invoked.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class ChatScreenBackIcon(private val look: Look) {
    @Composable
operator fun invoke() {
    // AutoMirrored flips the arrow in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = look.ink)
}

}

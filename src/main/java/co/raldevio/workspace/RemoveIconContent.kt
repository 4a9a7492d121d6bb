/*
 * Draws a close icon tinted with the look's muted color, described as "Remove" for screen readers.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

class RemoveIconContent(private val look: Look) {
    @Composable
    operator fun invoke() {
        Icon(Icons.Filled.Close, "Remove", tint = look.muted)
    }
}

/*
 * Draws a toggle icon whose glyph and description follow big: close-fullscreen while the box is
 * enlarged, open-in-full otherwise.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ExpandToggleIcon(look: Look, big: MutableState<Boolean>) {
    // Both branches read big, so flipping the state swaps glyph and spoken label together.
    Icon(
        if (big.value) Icons.Filled.CloseFullscreen else Icons.Filled.OpenInFull,
        if (big.value) "Smaller box" else "Bigger box for a long message",
        tint = look.muted,
    )
}

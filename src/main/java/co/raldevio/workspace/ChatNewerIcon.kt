/*
 * Draws a filled down-arrow icon tinted with the Look's ink color.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The "newer" chevron in the find-in-chat toolbar. */
@Composable
fun ChatNewerIcon(look: Look) {
    // The second argument is the content description that screen readers announce.
    Icon(Icons.Filled.KeyboardArrowDown, "Newer", tint = look.ink)
}

package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The "older" chevron in the find-in-chat toolbar. */
@Composable
fun ChatOlderIcon(look: Look) {
    // Up points to older messages, which sit above newer ones.
    Icon(Icons.Filled.KeyboardArrowUp, "Older", tint = look.ink)
}

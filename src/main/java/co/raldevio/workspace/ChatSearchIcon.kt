package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The search-in-chat icon drawn in the chat header. */
@Composable
fun ChatSearchIcon(look: Look) {
    // The text is the content description that screen readers announce.
    Icon(Icons.Outlined.Search, "Search in the chat", tint = look.ink)
}

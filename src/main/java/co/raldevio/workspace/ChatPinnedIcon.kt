package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The "all pinned messages" icon in the pinned bar. */
@Composable
fun ChatPinnedIcon(look: Look) {
    // AutoMirrored flips the icon in right-to-left layouts; muted tint keeps it subdued.
    Icon(Icons.AutoMirrored.Filled.List, "All pinned messages", tint = look.muted)
}

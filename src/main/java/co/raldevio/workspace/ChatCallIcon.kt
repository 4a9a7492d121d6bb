package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/** The voice-call icon drawn in the chat header. */
@Composable
fun ChatCallIcon(look: Look) {
    // The text is the content description that screen readers announce.
    Icon(Icons.Outlined.Call, "Voice call", tint = look.ink)
}

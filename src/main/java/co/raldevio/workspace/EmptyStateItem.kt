/*
 * Renders one padded placeholder line in a lazy list. The flag picks the chat or channel wording,
 * and the text uses the look's muted colour.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.EmptyStateItem(chats: Boolean, look: Look) {
    Text(
        if (chats) "No chats yet. Tap ✎ to start one." else "No channels for you yet.",
        modifier = Modifier.padding(16.dp), color = look.muted,
    )
}

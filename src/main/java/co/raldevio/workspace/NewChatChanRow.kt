/*
 * Renders one tappable row in the new-chat sheet's channel list, for the chat at index i of items.
 * A tap calls onDismiss first and then hands the chat's id to onOpen, so the sheet closes before
 * the chat opens. The avatar, title and subtitle are read from dState.value during composition, so
 * a data change redraws the row with the current name.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one chat row for items at index i, which must be in range.
 */
internal class NewChatChanRow(
    private val items: List<Chan>,
    private val onDismiss: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val dState: State<Data>,
    private val look: Look,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Indexing throws IndexOutOfBoundsException when i is outside items; NewChatSheet passes
        // chans.size as the item count along with chans, which keeps i in range.
        val c = items[i]
        Row(
            Modifier.fillMaxWidth().clickable { onDismiss(); onOpen(c.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChatAvatar(c, dState.value, 46)
            // weight(1f) gives the text the width left after the avatar, so a long name is cut
            // with an ellipsis instead of overflowing.
            Column(
                Modifier.weight(1f).padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Non-group chats get a "#" prefix, so a channel that Store.chatName calls
                // "general" reads "#general"; group names show unchanged.
                Text(
                    if (c.group) Store.chatName(c, dState.value) else "#" + Store.chatName(c, dState.value),
                    color = look.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Groups show their member count, for example "3 members", and other chats read
                // "Channel".
                Text(if (c.group) "${c.members.size} members" else "Channel", color = look.muted, fontSize = 13.sp)
            }
        }
    }
}

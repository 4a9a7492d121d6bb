/*
 * Adds pinned messages to a lazy list, one row each, with a thin orange bar, an author-and-time
 * line, a short preview and, for posters, an Unpin button. Tapping a row runs the handler that
 * PinScrollAction builds from the message list, the pin-list state, the scope and the list state.
 * The Unpin button gets its handler from UnpinAction instead. Both handlers are remembered on
 * their inputs, so a recomposition reuses them until one of those inputs changes.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

/**
 * Adds one lazy row per pinned message; an empty list adds nothing.
 */
internal fun LazyListScope.PinnedBar(
    pinned: List<Msg>,
    pinList: MutableState<Boolean>,
    msgs: List<Msg>,
    scope: CoroutineScope,
    listState: LazyListState,
    canPost: Boolean,
    ctx: Context,
    look: Look
) {
    // No key is given, so each row is identified by its position in pinned, not by message.
    items(pinned) { msg ->
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(pinList, msgs, msg, scope, listState) {
                    // This is rebuilt only when pinList, msgs, msg, scope or listState changes;
                    // msgs is the full list passed in alongside the tapped message.
                    PinScrollAction(msgs, scope, pinList, msg, listState)
                })
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A 3 by 38 dp bar in the brand orange, with slightly rounded corners, runs down the
            // row's leading edge.
            Box(
                Modifier
                    .width(3.dp)
                    .height(38.dp)
                    .background(orange, RoundedCornerShape(2.dp))
            )
            // weight(1f) gives the text whatever width the bar and the optional button leave, so
            // long text cannot push Unpin out of the row.
            Column(
                Modifier
                    .weight(1f)
                    .padding(start = 10.dp)
            ) {
                // The header is the author, a middle dot, then timeOf of the message time, clipped
                // to one line.
                Text(
                    msg.by + " \u00b7 " + timeOf(msg.at),
                    color = look.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1
                )
                // The preview takes at most two lines, and anything longer ends in an ellipsis.
                Text(
                    preview(msg),
                    color = look.text,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
            // Unpin appears only when canPost is true; otherwise the row stays tappable but has no
            // button.
            if (canPost) TextButton(onClick = remember(scope, msg, ctx) {
                // The handler comes from UnpinAction and is remembered on scope, msg and ctx.
                UnpinAction(scope, msg, ctx)
            }) {
                Text("Unpin")
            }
        }
    }
}

/*
 * Renders one channel row of the home list inside a card: it looks up the row's last message,
 * unread count and pinned and muted flags, then hands them to ChatRow. Corner rounding and
 * dividers depend on the row's index compared with grp's size, so consecutive rows join into one
 * rounded block.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Card grouping: the first row rounds its top corners, the last its bottom corners.
class HomeChatItemContent(
    private val items: List<Chan>,
    private val grp: List<Chan>,
    private val look: Look,
    private val last: Map<String, Msg>,
    private val pinned: List<String>,
    private val muted: List<String>,
    private val onOpen: (Chan) -> Unit,
    private val d: State<Data>,
    private val held: MutableState<String?>
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val chan = items[i]
        // With grp of size 3, index 0 rounds its top, 1 stays square and 2 rounds its bottom; a
        // one-row group rounds all four corners.
        val shape = RoundedCornerShape(
            bottomEnd = if (i == grp.size - 1) 16.dp else 0.dp,
            topStart = if (i == 0) 16.dp else 0.dp,
            topEnd = if (i == 0) 16.dp else 0.dp,
            bottomStart = if (i == grp.size - 1) 16.dp else 0.dp
        )
        Column(
            modifier = Modifier
                .clip(shape)
                .background(color = look.card),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Reading d.value during composition makes this item recompose when that state
            // changes.
            val data = d.value
            val msg = last[chan.id]
            val unread = Store.unread(
                chan.id,
                d.value
            )
            val isPinned =
                pinned.contains(chan.id)
            val isMuted =
                muted.contains(chan.id)
            // remember keeps one HomeHoldAction per item across recompositions, built from held.
            val onHold = remember {
                HomeHoldAction(held)
            }
            ChatRow(
                chan,
                data,
                msg,
                unread,
                isPinned,
                isMuted,
                onOpen,
                onHold
            )
            // A divider follows every row except the group's last, so the rounded bottom row never
            // has one under it.
            if (i < grp.size - 1) {
                HorizontalDivider(
                    modifier = Modifier.padding(
                        end = 12.dp,
                        start = 66.dp
                    ),
                    color = look.line
                )
            }
        }
    }
}

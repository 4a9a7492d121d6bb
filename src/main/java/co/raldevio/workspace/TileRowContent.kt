/*
 * Renders one participant row of a lazy list: an avatar, the name with a ringing marker, and a
 * Remove action shown only to the host for other people. The row finds its tile by index in the
 * shared tile list. The remove handler is remembered per activity, call and tile, so recomposition
 * reuses it.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps the tiles, along with the call and the current user id that decide whether Remove appears.
 */
class TileRowContent(
    private val items: List<Tile>,
    private val c: CallUi,
    private val me: Int,
    private val activity: CallActivity
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val t = items[i]
        Row(
            Modifier.fillMaxWidth().padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Avatar(t.name, 36)
            // The weight lets the name take the leftover width, which keeps Remove at the row's
            // end.
            Text(
                "  " + t.name + if (t.state == "ringing") " · ringing" else "",
                Modifier.weight(1f), color = Color.White, fontSize = 15.sp
            )
            // Only the host may remove other participants
            if (c.host == me && t.uid != me) {
                val onRemove = remember(activity, c, t) { RemovePersonAction(t, activity, c) }
                Text(
                    "Remove",
                    Modifier
                        .clickable(onClick = onRemove)
                        .padding(8.dp),
                    color = Color(0xFFFF6B6B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

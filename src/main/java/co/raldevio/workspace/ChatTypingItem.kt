/*
 * Shows a typing indicator row in the chat list and, when the row appears, asks a scroll helper to
 * move the list down, passing it the at-bottom flag so the helper can leave a scrolled-up reader
 * alone.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * List item showing the animated typing dots in a rounded pill,
 * followed by the typing status text for [tNow].
 */
@Composable
fun LazyItemScope.ChatTypingItem(
    state: LazyListState,
    look: Look,
    tNow: List<String>,
    atBottom: State<Boolean>
) {
    Row(
        modifier = Modifier.padding(start = 4.dp, top = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Padding comes after the clip and background, so the card colour fills the padded area
        // inside the rounded corners.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(look.card)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            contentAlignment = Alignment.TopStart
        ) { TypingDots(look.muted, 7) }
        Text(
            text = tNow.typingText(),
            modifier = Modifier.padding(start = 8.dp),
            color = look.muted,
            fontSize = 13.sp
        )
    }
    // Keyed on Unit, the effect runs once when the item enters composition, not on each
    // recomposition, so a new typing list alone does not repeat the scroll check.
    LaunchedEffect(Unit) { scrollToBottomIfAtBottom(state, atBottom) }
}

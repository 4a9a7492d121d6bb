/*
 * Supplies the pieces of one Home chat row: the long-press handler that records which chat is
 * held, the team-name lookup, the preview text and the ChatRow composable itself. ChatRow only
 * reads its arguments, Store and the current look. Taps and long presses go back out through
 * onOpen and onHold, and HomeScreen opens the actions sheet once the held id is set.
 */
package co.raldevio.workspace

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Long-press on a Home row: remembers which chat the actions sheet is for. */
class HomeHoldAction(private val held: MutableState<String?>) : (Chan) -> Unit {
    /**
     * Only the id is stored, so the sheet looks the chat up again and sees current data.
     */
    override fun invoke(c: Chan) { held.value = c.id }
}

/** A department key's display name ("eng" → "Engineering"); unknown keys show as they are. */
fun teamName(k: String): String = Store.depts[k] ?: k

/** What the row shows under the chat name: the last message, its file, poll or call. */
fun lastText(m: Msg, d: Data): String {
    // The first case that applies wins, in the order text, poll question, then first file name; a
    // blank body with two files shows only the first file's name after the clip mark.
    val text = when {
        // isNotBlank makes a body of only spaces fall through to the poll and file cases.
        m.body.isNotBlank() -> m.body
        // The !! cannot fail, because the condition on this same line just checked that poll is
        // present.
        m.raw.optJSONObject("poll") != null -> "📊 " + m.raw.optJSONObject("poll")!!.optString("q")
        m.files.isNotEmpty() -> "📎 " + m.files[0].optString("name")
        else -> ""
    }
    // My own last message gets a prefix, so a body of "see you" reads "You: see you".
    return if (m.byId == d.me?.id) "You: $text" else text
}

/** One Home chat row: avatar, name, last message, time, pinned/muted marks and the unread count. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatRow(c: Chan, d: Data, last: Msg?, unread: Int, pinned: Boolean, muted: Boolean, onOpen: (Chan) -> Unit, onHold: (Chan) -> Unit) {
    val look = LocalLook.current
    // A long press goes to onHold and a plain tap to onOpen.
    Row(
        Modifier.fillMaxWidth().combinedClickable(onLongClick = { onHold(c) }) { onOpen(c) }.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(c, d, 44)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name is bold while there are unread messages and semibold otherwise; long
                // names end in an ellipsis.
                Text(
                    Store.chatName(c, d), Modifier.weight(1f), color = look.ink, fontSize = 16.sp,
                    fontWeight = if (unread > 0) FontWeight.Bold else FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (pinned) Icon(Icons.Filled.PushPin, "Pinned", Modifier.padding(start = 4.dp).size(14.dp), tint = look.muted)
                if (muted) Icon(Icons.Filled.NotificationsOff, "Muted", Modifier.padding(start = 4.dp).size(14.dp), tint = look.muted)
                // Today's messages show the clock, older ones the day.
                val at = last?.at ?: ""
                // The time is orange only when there are unread messages and the chat is not
                // muted; a muted chat keeps the grey time.
                Text(if (dayOf(at) == "Today") clockOf(at) else timeOf(at), Modifier.padding(start = 6.dp), color = if (unread > 0 && !muted) orange else look.muted, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With no last message the preview line is empty.
                Text(
                    last?.let { lastText(it, d) } ?: "", Modifier.weight(1f), color = look.muted, fontSize = 14.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // A muted chat still counts, in grey.
                if (unread > 0) Box(
                    Modifier.padding(start = 6.dp).clip(CircleShape).background(if (muted) look.muted else orange).padding(horizontal = 7.dp, vertical = 1.dp),
                ) { Text("$unread", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
    }
}

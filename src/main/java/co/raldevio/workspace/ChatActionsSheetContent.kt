/*
 * Builds the body of an actions sheet for one chat: the chat's name as a title when a chat is
 * given, then pin, mute and, if needed, mark-read items. Pin, mute and unread state are read from
 * data through Store on every composition, so labels and icons follow the current data. Each
 * action clears held before launching its suspend store call on the caller's scope.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the Home chat actions sheet: a title plus the pin / mute / mark-read actions for [id]. */
@Composable
fun ColumnScope.ChatActionsSheetContent(
    chan: Chan?,
    data: Data,
    look: Look,
    id: String,
    context: Context,
    scope: CoroutineScope,
    held: MutableState<String?>,
) {
    // The title is skipped entirely when chan is null.
    chan?.let {
        Text(
            text = Store.chatName(it, data),
            color = look.ink,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
        )
    }
    val isPinned = Store.prefList("pinned", data).contains(id)
    val isMuted = Store.prefList("mute", data).contains(id)
    val unread = Store.unread(id, data)

    val pinLabel = if (isPinned) "Unpin from the top" else "Pin to the top"
    // Keying on isPinned and data makes the lambda re-read the current pinned list and label state
    // whenever they change.
    val togglePin: () -> Unit = remember(isPinned, data, context, scope, id) {
        {
            held.value = null
            // Unpinning is always allowed, but pinning is capped: with 5 chats already pinned a
            // toast is shown, while with 4 the pin goes through.
            if (
                !isPinned &&
                Store.prefList("pinned", data).size >= 5
            ) {
                context.toast("You can pin up to 5 chats.")
            } else {
                scope.launch { togglePinned(id, context) }
            }
        }
    }
    SheetItem(Icons.Filled.PushPin, pinLabel, onClick = togglePin)

    // The icon shows the result of tapping, so a muted chat gets the active-bell icon.
    val muteIcon =
        if (isMuted) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff
    val muteLabel = if (isMuted) "Unmute" else "Mute"
    val toggleMute: () -> Unit = remember(scope, id, context) {
        {
            held.value = null
            scope.launch { toggleMuted(id, context) }
        }
    }
    SheetItem(muteIcon, muteLabel, onClick = toggleMute)

    // Mark as read appears only when the unread count is positive.
    if (unread > 0) {
        val read: () -> Unit = remember(scope, id) {
            {
                held.value = null
                scope.launch { markSeen(id) }
            }
        }
        SheetItem(Icons.Filled.DoneAll, "Mark as read", onClick = read)
    }
    // Adds the navigation bar inset plus 12dp below the last item.
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

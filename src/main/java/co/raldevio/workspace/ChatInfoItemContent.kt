/*
 * Draws the header at the top of a chat's info list: the avatar, the name, a member count, an
 * optional about text, a row of actions, an optional add-members row, and a tab bar. All inputs
 * are fixed in the constructor, and the composable invoke reads them each time it composes. User
 * choices mostly leave as callbacks or as writes to the three MutableState flags, which the caller
 * reads. Mute is the exception: it is toggled in the store on the given coroutine scope. Reading
 * dataState.value and tabState.value during composition makes the header recompose when either
 * changes.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Header content: avatar, name/subtitle, action rows, and tab bar. */
internal class ChatInfoItemContent(
    private val canAdd: Boolean,
    private val look: Look,
    private val canPic: Boolean,
    private val pick: ManagedActivityResultLauncher<String, Uri?>,
    private val name: String,
    private val chan: Chan,
    private val dm: Boolean,
    private val dataState: State<Data>,
    private val onBack: () -> Unit,
    private val muted: Boolean,
    private val scope: CoroutineScope,
    private val ctx: Context,
    private val onCall: (Boolean) -> Unit,
    private val onFind: () -> Unit,
    private val me: Int,
    private val leavingState: MutableState<Boolean>,
    private val addingState: MutableState<Boolean>,
    private val tabs: List<String>,
    private val tabState: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The clip comes before clickable, so the press ripple stays inside the circle.
            // Picking an image is offered only when canPic is true.
            Box(
                Modifier.clip(CircleShape).let { if (canPic) it.clickable { pick.launch("image/*") } else it },
                contentAlignment = Alignment.TopStart,
            ) { ChatAvatar(chan, dataState.value, 112) }
            Text(
                name,
                Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp),
                color = look.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // For example, one member in a DM reads "1 member", and three members in a channel
            // read "3 members · announcements".
            Text(
                "${chan.members.size} member${if (chan.members.size == 1) "" else "s"}" + if (dm) "" else " · announcements",
                color = look.muted,
                fontSize = 15.sp,
            )
            // The about text is shown only for non-DM chats and only when it has non-blank
            // content.
            val about = chan.raw.optString("about")
            if (!dm && about.isNotBlank()) {
                Text(
                    about,
                    Modifier.padding(start = 24.dp, top = 10.dp, end = 24.dp),
                    color = look.ink,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Act(Icons.Outlined.ChatBubbleOutline, "Message", onBack)
            // The icon and label show the action a tap will take, not the current state, so a
            // muted chat shows the active-bell icon and the label "Unmute".
            Act(if (muted) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff, if (muted) "Unmute" else "Mute") {
                // The toggle runs off the composition on the captured scope. A toast appears only
                // when togglePref returns a non-null message.
                scope.launch { Store.togglePref("mute", chan.id)?.let { toast(ctx, it) } }
            }
            Act(Icons.Outlined.Videocam, "Meet") { onCall(true) }
            Act(Icons.Outlined.Search, "Search") { onFind() }
            // Leave is offered only when the current user is a member and the channel id is not
            // "general". It only raises leavingState, and this class does not act on that flag.
            if (me in chan.members && chan.id != "general") Act(Icons.AutoMirrored.Filled.Logout, "Leave") { leavingState.value = true }
        }

        // Tapping this row only sets addingState, so the caller decides what adding members means.
        if (canAdd) Row(
            Modifier.fillMaxWidth().clickable { addingState.value = true }.padding(horizontal = 20.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Outlined.PersonAdd, null, Modifier.size(26.dp), tint = orange)
            Text("Add Members", Modifier.padding(start = 16.dp), color = orange, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }

        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Each tab takes weight 1f, so the row is split evenly among the tabs. A tab counts as
            // selected by plain string equality with tabState, so tabs with the same name would
            // highlight together.
            tabs.forEach { tab ->
                Column(Modifier.weight(1f).clickable { tabState.value = tab }.padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    val on = tabState.value == tab
                    Text(tab, color = if (on) orange else look.muted, fontSize = 15.sp, fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal)
                    // The underline is drawn for every tab and made transparent when the tab is
                    // not selected, which keeps all tabs the same height.
                    Box(Modifier.padding(top = 10.dp).height(3.dp).fillMaxWidth(0.6f).background(if (on) orange else Color.Transparent, RoundedCornerShape(2.dp)))
                }
            }
        }
        HorizontalDivider(color = look.line)
    }
}

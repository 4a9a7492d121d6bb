/*
 * Draws a person's profile header as one lazy-list item: avatar, name with a role badge, presence
 * text, a row of actions, an optional card of work details read from a JSON profile, and a tab
 * strip with per-tab item counts. Everything is rendered by the single Content method from the
 * constructor values. Shared MutableState holders link it to the caller: clicks write bigPhoto and
 * tab, and the details card is drawn from whatever profile holds at composition. Actions either
 * call the supplied callbacks or launch work in the given coroutine scope.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material.icons.outlined.NotificationsOff
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds no state of its own; the MutableState arguments are owned by the caller, so writes here
 * recompose whoever else reads them.
 */
class PersonInfoItem(
    private val look: Look,
    private val person: Person,
    private val status: String,
    private val bigPhoto: MutableState<Boolean>,
    private val name: String,
    private val rank: String,
    private val self: Boolean,
    private val scope: CoroutineScope,
    private val uid: Int,
    private val onBack: () -> Unit,
    private val onOpen: (String) -> Unit,
    private val onWeb: (String) -> Unit,
    private val ctx: Context,
    private val muted: Boolean,
    private val profile: MutableState<JSONObject?>,
    private val tabs: List<String>,
    private val media: List<Shot>,
    private val files: List<Pair<Msg, JSONObject>>,
    private val links: Map<String, Msg>,
    private val groups: List<Chan>,
    private val tab: MutableState<String>,
) {
    /**
     * Declared on LazyItemScope, so it can only be called from inside a lazy list's item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.fillMaxWidth().padding(bottom = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The avatar is clickable only when the person has a non-blank photo; a click sets
            // bigPhoto to true and leaves showing the large photo to whoever reads that state.
            Box(Modifier.clip(CircleShape).clickable(enabled = person.photo.isNotBlank()) { bigPhoto.value = true }, contentAlignment = Alignment.TopStart) { Avatar(name, fillPhoto(uid, person.photo), 112.dp) }
            Row(Modifier.padding(start = 20.dp, top = 12.dp, end = 20.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Text(name, color = look.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                // Any non-empty rank other than exactly "owner" is shown as "Admin"; an empty rank
                // shows no badge.
                if (rank.isNotEmpty()) Text(if (rank == "owner") "Owner" else "Admin", modifier = Modifier.padding(start = 8.dp), color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
            // Only the exact string "online" gets the blue color; every other status uses the
            // muted ink.
            Text(status, color = if (status == "online") Color(0xFF3390EC) else look.muted, fontSize = 15.sp)
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // For oneself the row offers Saved, which opens a direct chat with one's own uid,
                // and Edit profile; other people get message, call, video and mute actions.
                if (self) {
                    Act(Icons.Outlined.BookmarkBorder, "Saved") { scope.launch { OpenDmAction(uid, onBack, onOpen)() } }
                    Act(Icons.Outlined.Edit, "Edit profile") { onWeb("profile") }
                } else {
                    Act(Icons.Outlined.ChatBubbleOutline, "Message") { scope.launch { OpenDmAction(uid, onBack, onOpen)() } }
                    // Voice and video calls differ only in the final boolean passed to
                    // startPersonCall.
                    Act(Icons.Outlined.Call, "Call") { startPersonCall(scope, uid, ctx, name, false) }
                    Act(Icons.Outlined.Videocam, "Video") { startPersonCall(scope, uid, ctx, name, true) }
                    // The icon and label show the action a tap will take, so a muted chat shows
                    // the active-bell icon and "Unmute".
                    Act(if (muted) Icons.Outlined.NotificationsActive else Icons.Outlined.NotificationsOff, if (muted) "Unmute" else "Mute") { scope.launch { ToggleMuteAction(uid, ctx)() } }
                }
            }
            // When profile holds null, the whole details card is left out.
            profile.value?.let { p ->
                Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(look.card), horizontalAlignment = Alignment.Start) {
                    // birthday is stored as MM-dd
                    val bd = p.optString("birthday")
                    // The whole value must be two digits, a dash and two digits; otherwise born is
                    // empty. For example "03-07" gives day 7 and month 3, shown as "7 March".
                    val born = if (Regex("\\d\\d-\\d\\d").matches(bd)) "${bd.substring(3).toInt()} ${Month.of(bd.substring(0, 2).toInt()).getDisplayName(TextStyle.FULL, Locale.ENGLISH)}" else ""
                    // The team code is swapped for its name in Store.depts when present, else kept
                    // raw; blank parts are dropped, so title "Designer" with team "ux" mapped to
                    // "User Experience" gives "Designer · User Experience", and a blank title
                    // gives just the team.
                    val pos = listOf(p.optString("title"), Store.depts[p.optString("team")] ?: p.optString("team")).filter { it.isNotBlank() }.joinToString(" · ")
                    InfoRow("✉️", p.optString("email"), "Work email") { ctx.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${p.optString("email")}"))) }
                    // The dial URI keeps only '+' and digits, so "+1 (555) 010-2000" becomes
                    // "tel:+15550102000".
                    InfoRow("📞", p.optString("workPhone"), "Work phone") { ctx.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${p.optString("workPhone").replace(Regex("[^+\\d]"), "")}"))) }
                    InfoRow("💼", pos, "Job title and team")
                    InfoRow("👤", p.optString("reportsTo"), "Reports to")
                    InfoRow("📝", p.optString("bio"), "Bio")
                    InfoRow("🧩", p.optString("skills"), "Skills and languages")
                    InfoRow("🎂", born, "Birthday")
                    // An "error" key in the profile is shown as muted text below the rows.
                    if (p.has("error")) Text(p.optString("error"), modifier = Modifier.padding(12.dp), color = look.muted)
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                for (t in tabs) {
                    // Any tab name other than Media, Files or Links counts groups.
                    val n = when (t) { "Media" -> media.size; "Files" -> files.size; "Links" -> links.size; else -> groups.size }
                    val selected = tab.value == t
                    Column(Modifier.weight(1f).clickable { tab.value = t }.padding(top = 12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        // The count is appended only when above zero, e.g. "Files 3" but plain
                        // "Links" when there are none.
                        Text(if (n > 0) "$t $n" else t, color = if (selected) orange else look.muted, fontSize = 15.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
                        // Unselected tabs still draw the 3dp bar in transparent so all tabs keep
                        // the same height and the strip does not shift when the selection changes.
                        Box(
                            Modifier
                                .padding(top = 10.dp)
                                .height(3.dp)
                                .fillMaxWidth(0.6f)
                                .background(if (selected) orange else Color.Transparent, RoundedCornerShape(2.dp))
                        )
                    }
                }
            }
            HorizontalDivider(color = look.line)
        }
    }

}

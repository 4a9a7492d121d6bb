/*
 * Builds a chat's message list from these pieces. Bubble draws one message, then a reaction and
 * reply-count row beneath it. DaySep, TypingDots, LinkCard, AudioRow and MiniMsg are the smaller
 * rows. preview, typingText, jumpToMessage and quickReact are plain helpers. Shared state lives
 * outside the functions: the previews map caches link cards by url across all bubbles, Reads.of
 * supplies the read marks, and Media decides whether a picture loads by itself. jumpToMessage
 * assumes each message sits at list item 2 × its index.
 */
package co.raldevio.workspace

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.webkit.CookieManager
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Link previews already asked for, by url (null: the server had none).
val previews = HashMap<String, JSONObject?>()

private val URL = Regex("https?://[^\\s<>()]+[^\\s<>().,;:!?'\"]")

/** One line telling what a message is: its text, else its files, poll or call. */
fun preview(m: Msg): String = when {
    // Only the first line is kept: "Hi\nthere" gives "Hi". A body of only spaces falls through to
    // the files.
    m.body.isNotBlank() -> m.body.lineSequence().first()
    // For example, files a.pdf and b.png give "📎 a.pdf, b.png".
    m.files.isNotEmpty() -> "📎 " + m.files.joinToString(", ") { it.optString("name") }
    m.raw.optJSONObject("poll") != null -> "📊 " + m.raw.optJSONObject("poll")!!.optString("q")
    m.call != null -> "📞 Call"
    else -> ""
}

/** Who is typing: "Abebe is typing…", "Abebe and Sara are typing…", "Abebe, Sara and 2 more are typing…". */
fun List<String>.typingText(): String = when (size) {
    // With no names the text is empty, so a caller can show nothing.
    0 -> ""
    1 -> "${this[0]} is typing…"
    2 -> "${this[0]} and ${this[1]} are typing…"
    else -> "${this[0]}, ${this[1]} and ${size - 2} more are typing…"
}

/** Scrolls to a message of this chat and flashes it; messages sit at item 2 × index. */
fun jumpToMessage(msgs: List<Msg>, ctx: Context, scope: CoroutineScope, flash: MutableState<String?>, state: LazyListState, id: String) {
    // The index is taken in msgs itself, so msgs must be in the same order as the list rows.
    val i = msgs.indexOfFirst { it.id == id }
    // When the message is missing only the toast shows; the flash state is left untouched.
    if (i < 0) { toast(ctx, "That message isn't here any more."); return }
    flash.value = id
    // For example, the fourth message (i = 3) is list item 6. The flash is cleared only after the
    // scroll animation has finished.
    scope.launch { state.animateScrollToItem(i * 2); clearFlashAfterDelay(flash) }
}

/** Reacts with the reaction at [index] of the quick list, closing the picker first. */
fun quickReact(scope: CoroutineScope, state: MutableState<Boolean>, index: Int, msg: Msg, context: Context) {
    // The picker closes even when the index has no reaction.
    state.value = false
    // An index past the end of the quick list does nothing beyond closing the picker.
    val e = Store.reactions.value.getOrNull(index) ?: return
    scope.launch { reactAndToast(msg, e, context) }
}

/** The "Today" pill between days. */
@Composable
fun DaySep(day: String) {
    val look = LocalLook.current
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(day, Modifier.clip(RoundedCornerShape(12.dp)).background(look.quote).padding(horizontal = 12.dp, vertical = 4.dp), color = look.muted, fontSize = 12.sp)
    }
}

/** Three dots that fade in turn. */
@Composable
fun TypingDots(color: Color, size: Int) {
    val t = rememberInfiniteTransition(label = "typing")
    // phase runs from 0 to 3 every 900 ms and then restarts. Its integer part picks the lit dot,
    // so each dot is fully opaque for about 300 ms.
    val phase by t.animateFloat(0f, 3f, infiniteRepeatable(tween(900), RepeatMode.Restart), label = "dots")
    // The gap is half the dot size: size 8 gives 4 dp.
    Row(horizontalArrangement = Arrangement.spacedBy((size / 2).dp)) {
        for (i in 0 until 3) Box(Modifier.size(size.dp).alpha(if (phase.toInt() == i) 1f else 0.35f).clip(CircleShape).background(color))
    }
}

/** A link's preview card, loaded once per url from /api/chat/preview. */
@Composable
fun LinkCard(u: String) {
    val look = LocalLook.current; val uri = LocalUriHandler.current
    // Keyed by url and seeded from the cache, so a card fetched before shows at once without
    // waiting for the effect.
    val p = remember(u) { mutableStateOf(previews[u]) }
    // Keyed by url, so the effect runs again only when the row shows a different link.
    LaunchedEffect(u) { loadLinkPreview(u, p) }
    // null means either "not loaded yet" or "the server had none"; both cases draw nothing.
    val o = p.value ?: return
    // A url that no app can open is ignored silently.
    Row(Modifier.padding(top = 6.dp).height(IntrinsicSize.Min).clickable { try { uri.openUri(u) } catch (_: Exception) {} }) {
        Box(Modifier.width(3.dp).fillMaxHeight().background(orange, RoundedCornerShape(2.dp)))
        Column(Modifier.padding(start = 8.dp)) {
            Text(o.optString("site"), color = orange, fontSize = 12.sp, maxLines = 1)
            Text(o.optString("title"), color = look.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            if (o.optString("description").isNotBlank()) Text(o.optString("description"), color = look.text, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A voice note or other sound: tap to play or pause, streamed with the session cookie. */
@Composable
fun AudioRow(f: JSONObject) {
    val look = LocalLook.current; val ctx = androidx.compose.ui.platform.LocalContext.current
    // The player lives as long as the row does; the first tap creates it and later taps reuse it.
    val player = remember { mutableStateOf<MediaPlayer?>(null) }
    val playing = remember { mutableStateOf(false) }
    // Keyed by the file id, so the effect is disposed and restarted when the row shows another
    // file.
    DisposableEffect(f.optString("id")) { AudioRowOnDispose(player) }
    Text((if (playing.value) "⏸ " else "▶ ") + f.optString("name"), Modifier.clickable {
        val p = player.value
        // playing is read back from isPlaying after the call, so the icon follows the player's
        // real state.
        if (p != null) { if (p.isPlaying) p.pause() else p.start(); playing.value = p.isPlaying; return@clickable }
        try {
            val mp = MediaPlayer()
            // Sends the session cookie for Net.BASE, or an empty Cookie header when there is none.
            mp.setDataSource(ctx, Uri.parse(Net.fileUrl(f.optString("id"))), mapOf("Cookie" to (CookieManager.getInstance().getCookie(Net.BASE) ?: "")))
            // Playback starts only once async preparation finishes, so the tap does not block on
            // the network.
            mp.setOnPreparedListener { it.start(); playing.value = true }
            mp.setOnCompletionListener { playing.value = false }
            // The player is stored only after setup succeeds. If setDataSource throws, nothing is
            // stored and the next tap tries again.
            mp.prepareAsync(); player.value = mp
        } catch (e: Exception) { toast(ctx, e.message ?: "Couldn't play it.") }
    }.padding(vertical = 4.dp), color = look.ink, fontSize = 14.sp)
}

/** A small message: name, time and text; used for thread replies. */
@Composable
fun MiniMsg(m: Msg, d: Data, mine: Boolean) {
    val look = LocalLook.current
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        // When the sender is not in people, a placeholder Person is built from the message's own
        // id and name.
        PersonAvatar(d.people[m.byId] ?: Person(m.byId, m.by, "", ""), 28)
        Column(Modifier.padding(start = 8.dp).weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(if (mine) "You" else m.by, color = look.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text("  " + clockOf(m.at), color = look.muted, fontSize = 11.sp)
            }
            if (m.body.isNotBlank()) MdText(m.body, look.text, 14)
            m.files.forEach { Text("📎 " + it.optString("name"), color = look.text, fontSize = 13.sp) }
            if (m.error.isNotEmpty()) Text("Not sent: ${m.error}", color = Color(0xFFB42318), fontSize = 12.sp)
        }
    }
}

/** One message: sender, reply quote, files, text, link preview, labels, time, read marks, reactions and thread count. */
@OptIn(ExperimentalFoundationApi::class, ExperimentalLayoutApi::class)
@Composable
fun Bubble(
    m: Msg, d: Data, chan: Chan?, mine: Boolean, head: Boolean, threadCount: Int,
    onThread: () -> Unit, onReadBy: (JSONArray) -> Unit, onTap: () -> Unit, onLong: () -> Unit,
    selected: Boolean = false, onReact: (String) -> Unit = {}, onReply: (String) -> Unit = {},
    onOpenAtt: (JSONObject) -> Unit = {}, onProfile: (Int) -> Unit = {}, onSwipe: () -> Unit = {}, q: String = "",
) {
    val look = LocalLook.current; val haptic = LocalHapticFeedback.current
    // The horizontal drag offset in pixels; the bubble is drawn shifted by it.
    val dx = remember { mutableFloatStateOf(0f) }
    // Holds the read marks for one channel: first is the channel id, second maps message ids to
    // readers.
    val reads by Reads.of.collectAsState()
    // A DM that is not a group gives false. Then no avatars or sender names are drawn, since only
    // two people are in it.
    val many = chan != null && (chan.group || chan.kind != "dm")
    Row(
        Modifier.fillMaxWidth().background(if (selected) orange.copy(alpha = 0.15f) else Color.Transparent)
            .padding(horizontal = 8.dp, vertical = if (head) 4.dp else 1.dp),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
    ) {
        if (!mine && many) {
            if (head) Box(Modifier.clickable { onProfile(m.byId) }) { PersonAvatar(d.people[m.byId] ?: Person(m.byId, m.by, "", ""), 34) }
            else Spacer(Modifier.width(34.dp))
            Spacer(Modifier.width(6.dp))
        }
        Column(
            Modifier.widthIn(max = 300.dp).offset { IntOffset(dx.floatValue.toInt(), 0) }
                .pointerInput(m.id) { bubbleDragGestures(onSwipe, dx, haptic) }
                .clip(RoundedCornerShape(14.dp)).background(if (mine) look.mine else look.card)
                .combinedClickable(onClick = onTap, onLongClick = onLong).padding(horizontal = 10.dp, vertical = 6.dp),
        ) {
            // The name shows only on the first message of a run from the same sender, in chats
            // with more than two people.
            if (head && !mine && many) Text(m.by, Modifier.clickable { onProfile(m.byId) }, color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            m.raw.optJSONObject("fwd")?.let { Text("Forwarded from " + it.optString("by"), color = look.muted, fontSize = 12.sp) }
            if (m.replyTo.isNotBlank()) {
                // If the quoted message is not in d.msgs, the quote shows "Message" and "Deleted".
                val o = d.msgs[m.replyTo]
                Row(Modifier.padding(vertical = 2.dp).height(IntrinsicSize.Min).clip(RoundedCornerShape(6.dp)).background(look.quote).clickable { onReply(m.replyTo) }.padding(end = 8.dp)) {
                    Box(Modifier.width(3.dp).fillMaxHeight().background(orange))
                    Column(Modifier.padding(start = 6.dp, top = 2.dp, bottom = 2.dp)) {
                        Text(o?.by ?: "Message", color = orange, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        Text(o?.let { preview(it) } ?: "Deleted", color = look.text, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Unknown or missing "how" values read simply "Call".
            m.call?.let { c ->
                Text((if (c.optBoolean("video")) "📹 " else "📞 ") + when (c.optString("how")) { "missed" -> "Missed call"; "declined" -> "Declined call"; "cancelled" -> "Cancelled call"; else -> "Call" }, color = look.ink, fontSize = 15.sp)
            }
            for (f in m.files) {
                // Audio is checked first by mime type. Images that fail isViewable fall through to
                // the plain file row.
                if (f.optString("mime").startsWith("audio/")) AudioRow(f)
                else if (f.optString("mime").startsWith("image/") && isViewable(f)) {
                    // On mobile data a picture loads on a tap, unless "Download pictures on mobile data" is on or it loaded before.
                    val ctx = androidx.compose.ui.platform.LocalContext.current
                    val id = f.optString("id")
                    var tapped by remember(id) { mutableStateOf(false) }
                    // The in-memory check first: a picture shown once asks the network no more.
                    if (tapped || Media.isLoaded(ctx, id) || Media.auto(ctx, d)) {
                        // The picture is marked on each show, so after one load it keeps showing
                        // without another tap.
                        Media.markLoaded(ctx, id)
                        AsyncImage(Net.fileUrl(id), f.optString("name"), Modifier.padding(vertical = 2.dp).fillMaxWidth().heightIn(max = 240.dp).clip(RoundedCornerShape(10.dp)).clickable { onOpenAtt(f) }, contentScale = ContentScale.Crop)
                    } else Text("🖼 " + f.optString("name") + " · tap to download", Modifier.clickable { tapped = true }.padding(vertical = 4.dp), color = look.ink, fontSize = 14.sp)
                } else {
                    // The size is rounded down to whole KB: 1500 bytes show "1 KB" and anything
                    // under 1024 shows "0 KB".
                    Text("📎 " + f.optString("name") + "  " + (f.optLong("size") / 1024).toString() + " KB", Modifier.clickable { onOpenAtt(f) }.padding(vertical = 4.dp), color = look.ink, fontSize = 14.sp)
                }
            }
            PollCard(m, d)
            if (m.body.isNotBlank()) MdText(m.body, look.ink, 15, onTap, q)
            // Only the first url in the body gets a card.
            URL.find(m.body)?.let { LinkCard(it.value) }
            // The event is opened through the attachment callback with a one-key object holding
            // this message's id.
            if (m.raw.optString("meeting").isNotBlank()) Text("Open the event ›", Modifier.clickable { onOpenAtt(JSONObject().put("meeting", m.id)) }.padding(vertical = 4.dp), color = orange, fontSize = 14.sp)
            val labels = m.raw.optJSONArray("labels")
            if (labels != null && labels.length() > 0) FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (i in 0 until labels.length()) {
                    // The message stores label keys; the name and colour come from the matching
                    // entry in Store.labels.
                    val l = Store.labels.value.firstOrNull { it.optString("k") == labels.optString(i) }
                    // A missing label or an unparsable colour falls back to orange, since
                    // parseColor throws on both.
                    val c = try { Color(android.graphics.Color.parseColor(l?.optString("c") ?: "")) } catch (_: Exception) { orange }
                    // A key with no matching label is shown as-is.
                    Text(l?.optString("n") ?: labels.optString(i), Modifier.clip(RoundedCornerShape(8.dp)).background(c.copy(alpha = 0.18f)).padding(horizontal = 6.dp, vertical = 1.dp), color = c, fontSize = 12.sp)
                }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (m.edited) Text("edited  ", color = look.muted, fontSize = 11.sp)
                Text(clockOf(m.at), color = look.muted, fontSize = 11.sp)
                if (mine) {
                    // ✓ sent, ✓✓ seen by someone (tap for who), 🕓 still sending.
                    val seen = if (reads.first == m.channel) reads.second.optJSONArray(m.id) else null
                    // The order matters: a failed send shows the warning even if the message is
                    // pending or was seen.
                    when {
                        m.error.isNotEmpty() -> Text("  ⚠ Not sent", color = Color(0xFFB42318), fontSize = 11.sp)
                        m.pending -> Text("  🕓", fontSize = 11.sp)
                        seen != null && seen.length() > 0 -> Text("  ✓✓", Modifier.clickable { onReadBy(seen) }, color = orange, fontSize = 11.sp)
                        else -> Text("  ✓", color = look.muted, fontSize = 11.sp)
                    }
                }
            }
        }
    }
    val reacts = d.reacts[m.id]
    // The row appears only when there are reactions or replies. Its 48 dp start is avatar 34 + gap
    // 6 + padding 8, which lines it up under the bubble.
    if (!reacts.isNullOrEmpty() || threadCount > 0) FlowRow(
        Modifier.fillMaxWidth().padding(start = if (!mine && many) 48.dp else 8.dp, end = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, if (mine) Alignment.End else Alignment.Start),
    ) {
        val meId = d.me?.id ?: 0
        BubbleGrouping(reacts?.values?.flatten() ?: emptyList()).eachCount().forEach { (e, n) ->
            val own = reacts?.get(meId)?.contains(e) == true
            Text("$e $n", Modifier.clip(RoundedCornerShape(12.dp)).background(if (own) orange.copy(alpha = 0.25f) else look.quote).clickable { onReact(e) }.padding(horizontal = 8.dp, vertical = 2.dp), color = look.ink, fontSize = 13.sp)
        }
        // "1 reply" is singular; any other positive count reads "N replies".
        if (threadCount > 0) Text(if (threadCount == 1) "1 reply" else "$threadCount replies", Modifier.clickable(onClick = onThread).padding(horizontal = 6.dp, vertical = 2.dp), color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

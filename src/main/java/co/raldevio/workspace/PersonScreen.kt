package co.raldevio.workspace

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import org.json.JSONObject

// A person's profile screen: identity, actions, the content shared in the DM as tabs,
// and a dialog with the big photo. Also shown for yourself, without the Groups tab.
@Composable
fun PersonScreen(uid: Int, onBack: () -> Unit, onOpen: (String) -> Unit, onWeb: (String) -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s by Store.data.collectAsState()
    // With no signed-in user this falls back to 0, so isMe is true only when uid is also 0.
    val me = s.me?.id ?: 0
    val isMe = uid == me
    // Both sides must build the same DM id, so the two user ids are sorted first. For example, me
    // = 7 and uid = 3 give "dm-3-7", and your own chat is "dm-7".
    val did = if (isMe) "dm-$me" else "dm-" + listOf(me, uid).sorted().joinToString("-")
    // Keyed on uid, so opening another person clears the old profile instead of showing it until
    // the new fetch lands.
    val profileState = remember(uid) { mutableStateOf<JSONObject?>(null) }
    var profile by profileState
    val big = remember { mutableStateOf(false) }
    var bigPhoto by big   // tap the photo to fill the screen
    var viewer by remember { mutableStateOf<Pair<List<Shot>, Int>?>(null) }  // media grid → full viewer
    LaunchedEffect(uid) {   // fetch the full profile; on failure keep the error message
        profile = try {
            Store.profile(uid)
        } catch (e: Exception) {
            // A failed fetch still gives an object with no "name", "rank" or "seen". optString
            // then returns "", and the lines below fall back to the cached Person.
            JSONObject().put("error", e.message)
        }
    }
    BackHandler(onBack = onBack)
    // "Someone" only shows while the profile is still null. Once any object has arrived, optString
    // gives "" rather than null.
    val p = s.people[uid] ?: Person(uid, profile?.optString("name") ?: "Someone", "", "")
    val name = profile?.optString("name")?.takeIf { it.isNotBlank() } ?: p.name
    // A loaded profile with no "rank" yields "", which hides the rank tag. The cached rank is used
    // only before the profile arrives.
    val rank = profile?.optString("rank") ?: p.rank
    val seen = if (isMe) "online" else seenText(profile?.optString("seen")?.takeIf { it.isNotBlank() } ?: p.seen)
    val muted = Store.prefList("mute", s).contains(did)

    // Settled messages of this DM, newest first, split into shared media, files and links.
    val msgs = s.msgs
    // Pending messages are left out, so unsent items never show in the shared tabs. This is
    // recomputed only when the message map or the DM id changes.
    val dmMsgs = remember(msgs, did) {
        msgs.values.filter { it.channel == did && !it.pending }.sortedByDescending { it.at }
    }
    val (media, files, links) = remember(dmMsgs) { sharedOf(dmMsgs) }
    // Other chats both people are in, groups first, then by name; none for yourself.
    val sharedGroups = if (isMe) emptyList() else
        s.chans.values.filter { uid in it.members && me in it.members && it.id != did && (it.group || it.kind != "dm") }
            .sortedWith(compareByDescending<Chan> { it.group }.thenBy { Store.chatName(it, s) })
    val tabs = listOfNotNull("Media", "Files", "Links", if (isMe) null else "Groups")
    // Keyed on uid, so the tab goes back to Media when another person is opened.
    val tabState = remember(uid) { mutableStateOf("Media") }
    var tab by tabState

    Column(Modifier.fillMaxSize().background(look.page)) {
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = look.ink) }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Photo, name, rank, presence, the actions, the server's fields and the tabs.
            item(key = "head") {
                with(PersonInfoItem(look, p, seen, big, name, rank, isMe, scope, uid, onBack, onOpen, onWeb, ctx, muted, profileState, tabs, media, files, links, sharedGroups, tabState)) { Content() }
            }
            // The web action as a plain text button; message and mute are in the card above.
            item(key = "actions") {
                Row(Modifier.fillMaxWidth().padding(vertical = look.unit(1)), verticalAlignment = Alignment.CenterVertically) {
                    Text("Web", color = look.inkSoft, style = look.face(12),
                        modifier = Modifier.clickable { onWeb("chat/$did") }.padding(horizontal = look.unit(2), vertical = look.unit(1)))
                }
            }
            // The shared content as a count line and the active tab's items.
            item(key = "shared") {
                // Count line for the active tab.
                val n = when (tab) { "Files" -> files.size; "Groups" -> sharedGroups.size; "Links" -> links.size; else -> media.size }
                Text("$n ${if (tab == "Groups") "shared" else "more"} · Latest first", color = look.inkFaint, style = look.face(12),
                    modifier = Modifier.padding(horizontal = look.edge).padding(vertical = look.unit(1)))
                if (tab == "Media") {   // the 3-wide thumbnails grid — tap one for the big viewer
                    // Thumbnails go in rows of three. For example, 7 items give rows of 3, 3 and
                    // 1.
                    media.chunked(3).forEach { row ->
                        Row(Modifier.fillMaxWidth().padding(horizontal = look.edge).padding(bottom = 2.dp)) {
                            row.forEachIndexed { c, sh ->
                                Box(Modifier.weight(1f).aspectRatio(1f)
                                    .clickable { viewer = media.indexOf(sh).let { media to (if (it < 0) 0 else it) } }) {
                                    AsyncImage(sh.image, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                }
                                if (c < row.size - 1) Box(Modifier.width(2.dp))
                            }
                        }
                    }
                }
                when (tab) {
                    "Files" -> files.forEach { (m, f) -> PageRow(f.optString("name", "file"), m.body.ifBlank { f.optString("mime", "file") }, onClick = { onOpen(did) }) }
                    "Links" -> links.values.forEach { m ->
                        val u = Regex("https?://[^\\s)>\\]]+").find(m.body)?.value ?: m.body
                        val host = runCatching { java.net.URI(u).host?.removePrefix("www.") }.getOrNull() ?: u
                        PageRow(host, "$u · ${m.at.shortTime()}", onClick = { onOpen(did) })
                    }
                    "Groups" -> sharedGroups.forEach { c ->
                        PageRow(Store.chatName(c, s), "${c.members.size} members", dot = { Dot(Store.chatName(c, s), size = 7) },
                            onClick = { onOpen(c.id) })
                    }
                }
            }
        }
    }
    // Full-screen viewer for a tapped media thumbnail.
    viewer?.let { (shots, start) -> MediaViewer(shots, start, onClose = { viewer = null }) }

    // The big photo in a dialog; tap it or outside to close.
    if (bigPhoto) Dialog(onDismissRequest = { bigPhoto = false }) {
        // The photo value is URL-encoded into the query, so a changed photo yields a different
        // image URL.
        AsyncImage(Net.BASE + "/api/people/${uid}/photo?v=" + Uri.encode(p.photo), name,
            contentScale = ContentScale.Fit,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(12.dp)).clickable { bigPhoto = false })
    }
}

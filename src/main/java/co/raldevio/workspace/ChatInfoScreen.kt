/*
 * Builds the chat info screen in Jetpack Compose and formats a contact's "last seen" text.
 * ChatInfoScreen reads the shared Store.data flow and derives everything else from it: the
 * caller's id and rights, the chat title, the mute flag, and the chat's sent messages split into
 * media, files and links. One LazyColumn holds the identity block, an action row, a tab strip and
 * the rows of the chosen tab. A handful of remembered flags switch the edit, remove, leave, add
 * and media-viewer overlays on and off. Every change is sent through Store calls launched in the
 * screen's coroutine scope.
 */
package co.raldevio.workspace

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlin.math.roundToLong
import kotlinx.coroutines.launch

/**
 * Turns an ISO-8601 instant string into a presence line. A blank input or one that Instant.parse
 * rejects gives "last seen a while ago". Otherwise the age in minutes picks the wording: online,
 * minutes ago, today, yesterday, or a full timeOf date.
 */
fun seenText(at: String): String {
    if (at.isBlank()) return "last seen a while ago"
    return try {
        val t = Instant.parse(at)
        // Dividing by 60_000.0 keeps fractional minutes, so 2.9 minutes still counts as online. A
        // timestamp in the future gives a negative value and also lands in the online branch.
        val mins = (System.currentTimeMillis() - t.toEpochMilli()) / 60_000.0
        // Both the message time and "now" are placed in the ADDIS zone, so "today" and "yesterday"
        // compare calendar days in that zone rather than 24-hour spans.
        val zt = t.atZone(ADDIS)
        val zn = Instant.now().atZone(ADDIS).toLocalDate()
        val date = zt.toLocalDate()
        when {
            mins < 3 -> "online"
            // Minutes are rounded, not truncated: 3.4 becomes "last seen 3 minutes ago" and 59.6
            // becomes "last seen 60 minutes ago".
            mins < 60 -> { val m = maxOf(1L, mins.roundToLong()); "last seen $m minute${if (m == 1L) "" else "s"} ago" }
            // Reached only once the age is at least 60 minutes. For example, something seen 90
            // minutes ago earlier the same day reads "last seen today at " followed by
            // clockOf(at).
            date == zn -> "last seen today at ${clockOf(at)}"
            date == zn.minusDays(1) -> "last seen yesterday at ${clockOf(at)}"
            else -> "last seen ${timeOf(at)}"
        }
    } catch (e: Exception) { "last seen a while ago" }
}

/** Chat info: a header, a scrolling column of sections — members, shared media, files,
 *  links — and the edit, remove, leave and add dialogs. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatInfoScreen(c: Chan, onBack: () -> Unit, onPerson: (Int) -> Unit, onCall: (Boolean) -> Unit, onFind: () -> Unit, onLeft: () -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val data by Store.data.collectAsState()
    // Falls back to id 0 while no signed-in user is loaded, so the ownership and "not me" checks
    // below compare against 0.
    val me = data.me?.id ?: 0
    val isDmOrGroup = c.kind == "dm" || c.group
    // The chat creator (byId) or a global Store.admin counts as admin.
    val isAdmin = c.byId == me || Store.admin
    // Any group member may manage. For chats that are neither DMs nor groups, such as channels,
    // only an admin may. DMs never get the edit or more buttons.
    val canManage = c.group || (!isDmOrGroup && isAdmin)
    val canEdit = c.group || (!isDmOrGroup && isAdmin)
    val title = Store.chatName(c, data)
    val muted = Store.prefList("mute", data).contains(c.id)

    val msgs = data.msgs
    // Keeps only this chat's confirmed (non-pending) messages, newest first. The result is
    // recomputed only when the message map or the chat id changes.
    val chanMsgs = remember(msgs, c.id) { msgs.values.filter { it.channel == c.id && !it.pending }.sortedByDescending { it.at } }
    // Keyed on chanMsgs, so sharedOf runs again only when that filtered list changes, not on every
    // recomposition.
    val (images, files, links) = remember(chanMsgs) { sharedOf(chanMsgs) }
    // owner first, then ranked members, then by name
    val members = c.members.map { mid -> data.people[mid] ?: Person(mid, "Someone", "", "") }
        .sortedWith(compareByDescending<Person> { it.id == c.byId }.thenByDescending { it.rank.isNotEmpty() }.thenBy { it.name })
    // The members list above puts a placeholder Person named "Someone" in place of ids missing
    // from data.people, so it has the same size as c.members. The Members tab appears only when
    // that list is non-empty.
    val tabs = listOfNotNull(if (members.isNotEmpty()) "Members" else null, "Media", "Files", "Links")
    // Keyed on c.id, so opening another chat resets the selection to the first tab: Members when
    // present, else Media.
    var tab by remember(c.id) { mutableStateOf(tabs.first()) }

    var adding by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }
    // Holds the member whose removal is awaiting confirmation. Null means no remove dialog is
    // shown.
    var removing by remember { mutableStateOf<Person?>(null) }
    // Holds the full media list and the tapped index for MediaViewer. Null closes the viewer.
    var viewing by remember { mutableStateOf<Pair<List<Shot>, Int>?>(null) }
    var leaving by remember { mutableStateOf(false) }
    // never skate on a stale person cache
    LaunchedEffect(c.id) { Store.refreshPeople(); if (c.kind == "dm") runCatching { Store.profile(c.peer) } }
    BackHandler(onBack = onBack)

    // the chat avatar picker — no crop: the image is set as-is
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Upload work runs in the screen's scope once the system picker returns a Uri. A cancelled
        // pick (null Uri) returns before this point.
        scope.launch {
            // Used as the upload name when the resolver yields no cursor, no row, or no
            // display-name column.
            var pendingName = "avatar"
            ctx.contentResolver.query(uri, null, null, null, null)?.use { cur ->
                val i = cur.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                // Every character outside letters, digits, dot, underscore and hyphen becomes "_":
                // "my photo (1).png" turns into "my_photo__1_.png".
                if (cur.moveToFirst() && i >= 0) pendingName = Regex("[^A-Za-z0-9._-]").replace(cur.getString(i), "_")
            }
            // Both the cursor and the stream are closed by use. The MIME type defaults to
            // image/jpeg when the resolver cannot report one.
            ctx.contentResolver.openInputStream(uri)?.use { Store.upload(c, pendingName, it, ctx.contentResolver.getType(uri) ?: "image/jpeg") }
        }
    }
    Column(Modifier.fillMaxSize().background(look.page)) {
        // header: back · edit · more
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = look.ink) }
            // The weighted spacer pushes the edit and more buttons to the right edge of the
            // header.
            Spacer(Modifier.weight(1f))
            if (canManage) {
                IconButton(onClick = { editing = true }) { Icon(Icons.Outlined.Edit, "Edit", tint = look.ink) }
                // Wrapping the button and menu in one Box anchors the dropdown to the more button.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "More", tint = look.ink) }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        if (canEdit) DropdownMenuItem(text = { Text("Set photo") },
                            onClick = { menu = false; picker.launch("image/*") })
                        // Only groups offer Add members, so the picker opened below starts from
                        // this item in groups.
                        if (c.group) DropdownMenuItem(text = { Text("Add members") },
                            onClick = { menu = false; adding = true })
                        DropdownMenuItem(text = { Text("Leave") },
                            onClick = { menu = false; leaving = true })
                    }
                }
            }
        }
        LazyColumn(Modifier.weight(1f)) {
            // Read once per LazyColumn content pass and shared by the identity block, where groups
            // show it bare and others prefix it with "bio: ".
            val about = c.raw.optString("about")
            // identity
            item {
                Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Avatar(title, c.avatar, size = 84.dp, online = Store.isOnline(c.peer))
                    Spacer(Modifier.height(12.dp))
                    Text(title, fontWeight = FontWeight.Bold, fontSize = 21.sp, color = look.ink)
                    // Groups and channels show their kind plus a muted marker. Every other chat
                    // shows the peer's live presence, or the seenText of Store.seenAt when the
                    // peer is offline.
                    Text(when {
                        c.group -> if (muted) "Group · muted" else "Group"
                        c.kind == "channel" -> if (muted) "Channel · muted" else "Channel"
                        else -> if (Store.isOnline(c.peer)) "online" else seenText(Store.seenAt(c.peer))
                    }, color = look.dim, fontSize = 12.sp)
                    if (about.isNotBlank()) {
                        Spacer(Modifier.height(10.dp))
                        Text(if (c.group) about else "bio: $about", color = look.ink, fontSize = 13.sp, textAlign = TextAlign.Center)
                    }
                    if (c.group) {
                        // Singular only for exactly one member: 1 gives "1 member", 3 gives "3
                        // members". The media count is the number of image or video items from
                        // sharedOf.
                        Text("${c.members.size} member${if (c.members.size == 1) "" else "s"} · ${images.size} media", color = look.dim, fontSize = 12.sp)
                        Text("group · ${Store.chanPublic(c.id)}", color = look.dim, fontSize = 12.sp)
                    } else if (c.kind == "channel") {
                        Text("${c.members.size} followers · ${images.size} media", color = look.dim, fontSize = 12.sp)
                        Text("channel · ${Store.chanPublic(c.id)}", color = look.dim, fontSize = 12.sp)
                    } else {
                        // Prefers the peer's phone. If it is blank, shows the gid when there is
                        // one, and the peer id otherwise.
                        Text(Store.phone(c.peer).ifBlank { if (c.gid.isNotEmpty()) "gid ${c.gid}" else "id ${c.peer}" }, color = look.dim, fontSize = 12.sp)
                    }
                }
            }
            // action row — not for groups; calls only in direct chats
            if (!c.group) item {
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                    // Inside this non-group row, isDmOrGroup can hold only for kind "dm", so only
                    // direct chats get the call buttons. onCall(false) is audio and onCall(true)
                    // is video.
                    if (isDmOrGroup) Act(Icons.Default.Call, "Audio") { onCall(false) }
                    if (isDmOrGroup) Act(Icons.Default.Videocam, "Video") { onCall(true) }
                    Act(Icons.Default.Search, "Search") { onFind() }
                    Act(
                        if (muted) Icons.Default.NotificationsOff else Icons.Default.Notifications,
                        if (muted) "Unmute" else "Mute",
                    ) { scope.launch { Store.togglePref("mute", c.id) } }
                }
            }
            // tab strip
            item {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The selected tab gets a tinted rounded background, semibold text and the
                    // accent color. Tapping a tab only changes the local tab state.
                    tabs.forEach { t ->
                        Box(Modifier.padding(horizontal = 10.dp, vertical = 8.dp).clip(RoundedCornerShape(10.dp))
                            .background(if (tab == t) look.accent.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { tab = t }
                            .padding(horizontal = 12.dp, vertical = 6.dp)) {
                            Text(t, fontWeight = if (tab == t) FontWeight.SemiBold else FontWeight.Normal,
                                color = if (tab == t) look.accent else look.ink, fontSize = 13.sp)
                        }
                    }
                }
                HorizontalDivider(color = look.line)
            }
            // the active tab renders its items straight into the list — one scroll, no nesting
            when (tab) {
                "Members" -> items(members) { p ->
                    Row(Modifier.fillMaxWidth()
                        .combinedClickable(onClick = { onPerson(p.id) },
                            onLongClick = { if (canManage && p.id != me) removing = p })
                        .padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // Tapping the row opens the person through onPerson. A long press arms the
                        // removal dialog only when canManage holds and the row is not the
                        // signed-in user.
                        Avatar(Store.userName(p), userAvatar(p.id), size = 40.dp, online = Store.isOnline(p.id))
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(Store.userName(p), fontWeight = FontWeight.Medium, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = look.ink)
                            // The role label picks the first match: owner for the creator, then
                            // the member's rank, then a name starting with "id ", else an empty
                            // line.
                            Text(when { p.id == c.byId -> "owner"; p.rank.isNotEmpty() -> p.rank; p.name.startsWith("id ") -> p.name; else -> "" }, color = look.accent, fontSize = 12.sp)
                        }
                    }
                }
                "Media" -> itemsIndexed(images) { i, s ->
                    SharedRow(s.image, s.video, if (s.video) "Video" else "Photo", "")
                    { viewing = images to i }
                }
                "Files" -> items(files) { (m, f) ->
                    SharedRow("", false,
                        f.optString("name").ifBlank { "File" },
                        timeOf(m.at), Icons.Outlined.Description)
                        { openFileOf(ctx, f) }
                }
                else -> items(links.entries.toList()) { (url, m) -> SharedRow("", false, url.ifBlank { "Link" }, timeOf(m.at), Icons.Outlined.Link) { SharedTabOpenUrl(ctx, url)() } }
            }
        }
    }
    // Media rows set viewing to the whole images list and the tapped index, so the viewer can page
    // from that item. Dismissing clears it.
    viewing?.let { (shots, at) -> MediaViewer(shots, at) { viewing = null } }
    // rename group: name only / edit channel: name + about
    if (editing) {
        // These fields are remembered inside the editing branch, so each time the dialog opens
        // they are seeded again from c.raw.
        var n by remember { mutableStateOf(c.raw.optString("name")) }
        var ab by remember { mutableStateOf(c.raw.optString("about")) }
        // Save sends slash commands as chat messages: a name of "Team" becomes "/name Team". Blank
        // fields are skipped, and groups never send "/about".
        AlertDialog(onDismissRequest = { editing = false }, confirmButton = {
            TextButton(onClick = {
                editing = false
                if (n.isNotBlank()) scope.launch { Store.say(c, "/name " + n) }
                if (!c.group && ab.isNotBlank()) scope.launch { Store.say(c, "/about " + ab) }
            }) { Text("Save") }
        }, dismissButton = {
            TextButton(onClick = { editing = false }) { Text("Cancel") }
        }, title = { Text(if (c.group) "Rename group" else "Edit channel") },
            text = { Column {
            OutlinedTextField(value = n, onValueChange = { n = it }, label = { Text("Name") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // Groups edit only the name, so the About field appears only for the other chat kinds.
            if (!c.group) OutlinedTextField(value = ab, onValueChange = { ab = it }, label = { Text("About") }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp))
        } })
    }
    // Confirming clears the dialog state before launching Store.remove, so the dialog closes
    // without waiting for the request.
    removing?.let { p ->
        AlertDialog(onDismissRequest = { removing = null }, confirmButton = {
            TextButton(onClick = { removing = null; scope.launch { Store.remove(c, p) } }) { Text("Remove") }
        }, dismissButton = {
            TextButton(onClick = { removing = null }) { Text("Cancel") }
        }, title = { Text("Remove " + Store.userName(p) + " from " + title + "?") })
    }
    // leave confirmation
    if (leaving) AlertDialog(onDismissRequest = { leaving = false }, confirmButton = {
        TextButton(onClick = { leaving = false; scope.launch { Store.leave(c, me); onLeft() } }) { Text("Leave") }
    }, dismissButton = {
        TextButton(onClick = { leaving = false }) { Text("Cancel") }
    }, title = { Text("Leave " + title + "?") }, text = { Text("You will no longer get messages from here.") })
    // The candidates are every known person not already in c.members. Each picked id is invited in
    // a group, or made a follower otherwise, and the picker closes right away.
    if (adding) PeoplePicker((if (c.group) "Add to " else "Who sees ") + title,
        { adding = false }, data.people.keys.filter { it !in c.members }) {
        // groups get them in; channels get them as followers
        scope.launch { if (c.group) Store.invite(c, listOf(it)) else Store.follow(c, it) }; adding = false
    }
}

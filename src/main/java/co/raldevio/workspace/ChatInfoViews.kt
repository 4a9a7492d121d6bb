package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** The picture a shared photo or video shows: the photo itself, or the video's preview frame. */
val Shot.image: String get() = if (video) photoUrl(f.optString("thumb")) ?: "" else Net.fileUrl(f.optString("id"))

/** A shared item in chat info: a thumbnail (url) or an icon, a title and a line under it. */
@Composable
fun SharedRow(url: String, video: Boolean, title: String, sub: String, icon: ImageVector? = null, onClick: () -> Unit) {
    val look = LocalLook.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(look.card), contentAlignment = Alignment.Center) {
            if (url.isNotBlank()) AsyncImage(url, title, Modifier.size(44.dp), contentScale = ContentScale.Crop)
            else if (icon != null) Icon(icon, null, tint = look.accent)
            if (video) Text("▶", color = Color.White, fontSize = 14.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = look.ink, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (sub.isNotBlank()) Text(sub, color = look.dim, fontSize = 12.sp)
        }
    }
}

/** A plain row of the profile's tabs: an optional dot, a title and a line under it. */
@Composable
fun PageRow(title: String, sub: String, dot: (@Composable () -> Unit)? = null, onClick: () -> Unit) {
    val look = LocalLook.current
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = look.edge, vertical = look.unit(2)), verticalAlignment = Alignment.CenterVertically) {
        if (dot != null) { dot(); Spacer(Modifier.width(look.unit(2))) }
        Column(Modifier.weight(1f)) {
            Text(title, color = look.ink, style = look.face(14), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(sub, color = look.inkFaint, style = look.face(12), maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A small round mark in the colour Avatar gives the name. */
@Composable
fun Dot(name: String, size: Int) = Box(Modifier.size(size.dp).clip(CircleShape).background(avatarColor(Person(0, name, "", ""))))

/** Picks one of the given people; onPick gets the id. */
@Composable
fun PeoplePicker(title: String, onDismiss: () -> Unit, ids: List<Int>, onPick: (Int) -> Unit) {
    val look = LocalLook.current
    val d by Store.data.collectAsState()
    val people = ids.mapNotNull { d.people[it] }.sortedWith(PersonNameComparator())
    AlertDialog(onDismissRequest = onDismiss, confirmButton = {}, dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(title) }, text = {
            if (people.isEmpty()) Text("Everyone is here already.", color = look.muted)
            else LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(people, key = { it.id }) { p ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = PersonPickAction({ onPick(it.id) }, p)).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Avatar(p.displayName, userAvatar(p.id), 36.dp)
                        Text(p.displayName, Modifier.padding(start = 12.dp), color = look.ink, fontSize = 15.sp)
                    }
                }
            }
        })
}

/** A member's menu in the chat info list: remove them. */
@Composable
fun PersonMenuItem(p: Person, open: MutableState<Boolean>, removing: MutableState<Boolean>) =
    DropdownMenuItem(text = { Text("Remove " + p.displayName) }, onClick = { open.value = false; removing.value = true })

/** A group both people are in, on the profile's Groups tab: its dot, name and member count. */
@Composable
fun GroupRow(c: Chan, look: Look, d: State<Data>, onClick: () -> Unit) =
    PageRow(Store.chatName(c, d.value), "${c.members.size} members", dot = { Dot(Store.chatName(c, d.value), size = 7) }, onClick = onClick)

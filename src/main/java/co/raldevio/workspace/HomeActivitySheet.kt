/*
 * Shows the Activity bottom sheet. It asks Notes to load once when the sheet enters composition,
 * then draws whatever Notes.list holds, so the rows update whenever that flow emits. The notes
 * object carries an items array of notes, each with its own read flag. Tapping a row closes the
 * sheet before following the note's link, either inside the app or on the web.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Activity: the workspace's notes (mentions, replies…), newest first; a tap follows the note's link. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActivitySheet(onDismiss: () -> Unit, onOpen: (String) -> Unit, onWeb: (String) -> Unit) {
    val look = LocalLook.current
    val scope = rememberCoroutineScope()
    // notes is the whole response object, and items is read out of it below.
    val notes by Notes.list.collectAsState()
    // Keyed on Unit, so the load runs once each time the sheet opens, not on every recomposition.
    LaunchedEffect(Unit) { Notes.load() }
    // A missing items array or entries that are not objects give fewer rows or none, rather than
    // an error.
    val items = notes.optJSONArray("items")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } } ?: emptyList()
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            item { Text("Activity", color = look.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp, modifier = Modifier.padding(start = 4.dp)) }
            // The mark-all row gets the same notes object and this sheet's coroutine scope.
            item { with(MarkAllReadRow(notes, scope)) { Content() } }
            // Only shown when items is empty, which also covers the time before the first load
            // arrives.
            if (items.isEmpty()) item { Text("Nothing new.", color = look.muted, modifier = Modifier.padding(16.dp)) }
            // Both callbacks dismiss first, so the sheet closes before navigation;
            // ActivityListLinkAction decides which of the two runs.
            items(items.size) { i -> ActivityNoteRow(items[i], look, ActivityListLinkAction(items[i], { onDismiss(); onOpen(it) }, { onDismiss(); onWeb(it) })) }
            item { Spacer(Modifier.navigationBarsPadding().height(12.dp)) }
        }
    }
}

/** One note: who, what, when; unread ones carry an orange dot. */
@Composable
fun ActivityNoteRow(n: JSONObject, look: Look, onClick: () -> Unit) {
    // This can be null when the author is not among the loaded people, and PersonAvatar receives
    // it as is.
    val by = Store.data.value.people[n.optInt("by")]
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        PersonAvatar(by, 36)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(n.optString("text"), color = look.ink, fontSize = 15.sp, maxLines = 3)
            // One at string gives timeOf's part, a space, and then the clock.
            Text(timeOf(n.optString("at")) + " " + clockOf(n.optString("at")), color = look.muted, fontSize = 12.sp)
        }
        // optBoolean returns false for a missing read field, so a note without that field shows
        // the dot.
        if (!n.optBoolean("read")) Box(Modifier.size(8.dp).clip(CircleShape).background(orange))
    }
}

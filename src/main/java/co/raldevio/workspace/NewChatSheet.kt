/*
 * Shows a bottom sheet with a Saved messages entry, every other person, and every chat whose kind
 * is not "dm". Ticked people are kept as a set of ids in who, which NewChatPersonRow receives
 * along with the people list; exactly one ticked id brings up a button that runs
 * NewChatOpenAction. The Saved messages entry and the chat rows both call onDismiss before onOpen.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** The ✎ sheet: Saved messages, the person to message (one ticked → a direct chat), and channels to open. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NewChatSheet(d: State<Data>, onDismiss: () -> Unit, onOpen: (String) -> Unit) {
    val look = LocalLook.current
    val scope = rememberCoroutineScope()
    // remember keeps the ticked ids across recompositions; they reset once the sheet leaves
    // composition.
    val who = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // With no signed-in user, me is null, and the filter below then keeps every person, since no
    // id equals null.
    val me = d.value.me?.id
    val people = d.value.people.values.filter { it.id != me }.sortedWith(NewChatByName())
    // Lowercasing makes the order ignore case, so "alpha" sorts before "Beta".
    val chans = d.value.chans.values.filter { it.kind != "dm" }.sortedBy { Store.chatName(it, d.value).lowercase() }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        LazyColumn(Modifier.fillMaxWidth()) {
            item {
                Text("New chat", color = look.ink, fontWeight = FontWeight.Bold, fontSize = 19.sp, modifier = Modifier.padding(horizontal = 20.dp))
                // openSavedMessages calls back only when a saved-messages chat exists; otherwise
                // the sheet stays open.
                SheetItem(Icons.Filled.Bookmark, "Saved messages") { scope.launch { openSavedMessages(d) { onDismiss(); onOpen(it) } } }
                val sel = who.value
                // Two or more ticks show no button, and neither does a ticked id that is not found
                // in people.
                if (sel.size == 1) people.firstOrNull { it.id in sel }?.let { p ->
                    Button(onClick = NewChatOpenAction(scope, p, onDismiss, onOpen), modifier = Modifier.padding(horizontal = 20.dp)) { Text("Message ${p.name}") }
                }
                Text("PEOPLE", color = look.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 10.dp))
            }
            items(people.size, contentType = NewChatSheetContentType(NullContentType, people)) { i -> NewChatPersonRow(people, who, look)(this, i) }
            if (chans.isNotEmpty()) item {
                Text("CHANNELS AND GROUPS", color = look.muted, fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 20.dp, top = 14.dp))
            }
            items(chans.size) { i -> NewChatChanRow(chans, onDismiss, onOpen, d, look)(this, i) }
        }
    }
}

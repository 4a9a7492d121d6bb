package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONObject


// Resolves the DM and starts a call with this person.
internal fun startPersonCall(scope: CoroutineScope, uid: Int, ctx: Context, name: String, video: Boolean): Job = scope.launch {
    // When dmWith returns null, no call starts and the launched job simply completes.
    Store.dmWith(uid)?.let { CallActivity.start(ctx, it, video, name) }
}

// Fills the person screen's lazy column: header, then either the group list or the selected shared tab.
fun LazyListScope.personScreenItems(
    groups: List<Chan>,
    media: List<Shot>,
    files: List<Pair<Msg, JSONObject>>,
    links: Map<String, Msg>,
    ctx: Context,
    look: Look,
    person: Person,
    status: String,
    bigPhoto: MutableState<Boolean>,
    name: String,
    rank: String,
    self: Boolean,
    scope: CoroutineScope,
    uid: Int,
    onBack: () -> Unit,
    onOpen: ((String) -> Unit)?,
    onWeb: ((String) -> Unit)?,
    muted: Boolean,
    profile: MutableState<JSONObject?>,
    tabs: List<String>,
    tab: MutableState<String>,
    dataState: State<Data>,
    openAlbum: MutableState<Pair<List<Shot>, Int>>
) {
    // The header is always the first item, whichever tab is selected.
    item {
        with(PersonInfoItem(
            look, person, status, bigPhoto, name, rank, self, scope, uid, onBack, onOpen ?: {},
            onWeb ?: {}, ctx, muted, profile, tabs, media, files, links, groups, tab
        )) { Content() }
    }
    // Only the exact string "Groups" selects the group list. Any other tab value goes to
    // sharedTab. A group row's tap dismisses the sheet before calling onOpen, and only dismisses
    // it when onOpen is null.
    if (tab.value == "Groups") {
        // An empty list still gets a row, so the tab shows a message rather than nothing.
        if (groups.isEmpty()) item { EmptyLine("Not in any groups") }
        else items(groups, key = { it.id }) { chat ->
            GroupRow(chat, look, dataState) { onBack(); onOpen?.invoke(chat.id) }
        }
    } else {
        // The album list and its start index are written as one pair, so both change together.
        sharedTab(tab.value, media, files, links, ctx, look) { list, start -> openAlbum.value = list to start }
    }
    // Adds 28dp of space after the last row.
    item { Spacer(Modifier.height(28.dp)) }
}

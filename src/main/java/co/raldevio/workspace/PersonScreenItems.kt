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
    res: List<Chan>,
    med: List<Shot>,
    fil: List<Pair<Msg, JSONObject>>,
    lin: Map<String, Msg>,
    ctx: Context,
    look: Look,
    person: Person,
    subtitle: String,
    profile: MutableState<Boolean>,
    me: String,
    mediaCounts: String,
    profilePhotoSheet: Boolean,
    scope: CoroutineScope,
    submitting: Int,
    onDismissSheet: () -> Unit,
    onBlock: ((String) -> Unit)?,
    onPickFile: ((String) -> Unit)?,
    notifMuted: Boolean,
    notifGrants: MutableState<JSONObject?>,
    sections: List<String>,
    tab: MutableState<String>,
    subtitleValue: State<Data>,
    openAlbum: MutableState<Pair<List<Shot>, Int>>
) {
    // The header is always the first item, whichever tab is selected.
    item {
        with(PersonInfoItem(
            look, person, subtitle, profile, me, mediaCounts, profilePhotoSheet, scope, submitting, onDismissSheet, onBlock ?: {},
            onPickFile ?: {}, ctx, notifMuted, notifGrants, sections, med, fil, lin, res, tab
        )) { Content() }
    }
    // Only the exact string "Groups" selects the group list. Any other tab value goes to
    // sharedTab. A group row's tap dismisses the sheet before calling onBlock, and only dismisses
    // it when onBlock is null.
    if (tab.value == "Groups") {
        // An empty list still gets a row, so the tab shows a message rather than nothing.
        if (res.isEmpty()) item { EmptyLine("Not in any groups") }
        else items(res, key = { it.id }) { chat ->
            GroupRow(chat, look, subtitleValue) { onDismissSheet(); onBlock?.invoke(chat.id) }
        }
    } else {
        // The album list and its start index are written as one pair, so both change together.
        sharedTab(tab.value, med, fil, lin, ctx, look) { list, start -> openAlbum.value = list to start }
    }
    // Adds 28dp of space after the last row.
    item { Spacer(Modifier.height(28.dp)) }
}

/*
 * Builds the content of a channel's info screen and the helpers behind its edits and
 * shared-content tabs. The list shows a header item, then either one row per member or a shared
 * tab of media, files or links, then an encryption note. Channel edits go through saveChan, which
 * applies a JSON mutation via Chans.put and reports the result in a toast. Picker callbacks launch
 * these saves on a scope they are given. sharedOf turns messages into the media, file and link
 * collections that the non-member tabs display.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// MARK: - Persistence helpers

internal suspend fun saveChan(
    chan: Chan,
    context: Context,
    mutate: (JSONObject) -> Unit,
    success: String
): Boolean {
    // Returns true only when Chans.put finishes without throwing. Any exception becomes a toast of
    // its message, or a fallback text, and a false result, so callers never see the exception.
    return try {
        Chans.put(chan, mutate)
        toast(context, success)
        true
    } catch (e: Exception) {
        toast(context, e.message ?: "Couldn't save.")
        false
    }
}

// MARK: - Picker result

private fun onPicked(scope: CoroutineScope, context: Context, chan: Chan, uri: Uri?) {
    // A null uri means no image was chosen, so nothing is saved.
    if (uri == null) return
    // The save runs on the given scope, so the picker callback returns at once.
    scope.launch { savePickedPhoto(context, uri, chan) }
}

// MARK: - List content

private fun LazyListScope.chatInfoItems(
    people: List<Person>,
    media: List<Shot>,
    files: List<Pair<Msg, JSONObject>>,
    links: Map<String, Msg>,
    context: Context,
    look: Look,
    canAdd: Boolean,
    canPic: Boolean,
    pick: ManagedActivityResultLauncher<String, Uri?>,
    name: String,
    chan: Chan,
    dm: Boolean,
    dataState: State<Data>,
    onBack: () -> Unit,
    muted: Boolean,
    scope: CoroutineScope,
    onCall: (Boolean) -> Unit,
    onFind: () -> Unit,
    me: Int,
    leaving: MutableState<Boolean>,
    adding: MutableState<Boolean>,
    tabs: List<String>,
    tabState: MutableState<String>,
    onPerson: (Person) -> Unit,
    starter: Boolean,
    group: Boolean,
    removing: MutableState<Boolean>,
    shotsState: MutableState<Pair<List<Shot>, Int>>
) {
    item {
        ChatInfoItemContent(
            canAdd, look, canPic, pick, name, chan, dm, dataState, onBack, muted, scope, context, onCall, onFind, me, leaving, adding, tabs, tabState
        )(this)
    }

    val tab = tabState.value
    // The "Members" tab lists people keyed by id, and every other tab value goes to sharedTab. The
    // sharedTab callback stores the chosen shot list and id in shotsState.
    if (tab == "Members") {
        items(people, key = { it.id }) { p ->
            PersonRow(people, me, onPerson, chan, look, starter, group, removing)(people.indexOf(p))
            Box(Modifier.fillMaxWidth().height(1.dp).background(look.divider).padding(start = 68.dp))
        }
    } else {
        // Other tabs use the shared tab list
        sharedTab(tab, media, files, links, context, look) { sh, id ->
            shotsState.value = sh to id
        }
    }

    item {
        Spacer(Modifier.height(24.dp))
        Text(
            "Encrypted end-to-end. The server sees no message content.",
            fontSize = 12.sp,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
        Spacer(Modifier.height(24.dp))
    }
}

// MARK: - Person picker

private fun onPersonPicked(scope: CoroutineScope, state: MutableState<Boolean>, chan: Chan, context: Context, p: Person) {
    // Clears the flag before the save starts, so the caller's picker state closes immediately.
    state.value = false
    // The members are copied into a set, so adding an id that is already present changes nothing.
    // The result is written back sorted: with members {5, 2}, adding 3 stores [2, 3, 5].
    scope.launch {
        saveChan(
            chan = chan,
            context = context,
            mutate = { raw ->
                val members = chan.members.toMutableSet()
                members.add(p.id)
                raw.put("members", JSONArray(members.sorted()))
            },
            success = "Added ${p.displayName}"
        )
    }
}

@Composable
internal fun RowScope.Act(icon: ImageVector, label: String, act: () -> Unit) {
    val look = LocalLook.current
    // weight(1f) gives each Act an equal share of the row. The clip comes before background and
    // clickable so that the rounded shape bounds both the fill and the touch feedback.
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(look.card)
            .clickable(onClick = act)
            .padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(icon, null, tint = orange, modifier = Modifier.size(22.dp))
        Text(
            label,
            color = look.ink,
            fontSize = 13.sp,
            maxLines = 1,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * Centered placeholder text in the muted color.
 */
@Composable
private fun None(s: String) = Text(s, Modifier.fillMaxWidth().padding(32.dp), color = LocalLook.current.muted,
    fontSize = 15.sp, textAlign = TextAlign.Center)

// HEIC and SVG images count as plain files, not media.
fun isMedia(f: JSONObject): Boolean {
  val m = f.optString("mime")
  // "image/png" and "video/mp4" count as media, while "image/heic", "image/svg+xml" and
  // "application/pdf" do not. A missing mime becomes "" through optString and so counts as a plain
  // file.
  return (m.startsWith("image/") && !m.contains("heic") && !m.contains("svg")) || m.startsWith("video/")
}

// Returns media attachments, other attachments, and each distinct link mapped to the first message containing it.
fun sharedOf(msgs: List<Msg>): Triple<List<Shot>, List<Pair<Msg, JSONObject>>, Map<String, Msg>> {
  // Attachments without a non-blank id are left out of both the media and the file lists.
  val media = msgs.flatMap { m -> m.files.filter { it.optString("id").isNotBlank() && isMedia(it) }.map { Shot(m, it) } }
  val docs = msgs.flatMap { m -> m.files.filter { it.optString("id").isNotBlank() && !isMedia(it) }.map { m to it } }
  val links = LinkedHashMap<String, Msg>()
  msgs.forEach { m -> Regex("https?://[^\\s<>()\"']+").findAll(m.body).forEach { mt -> links.getOrPut(mt.value) { m } } }
  return Triple(media, docs, links)
}

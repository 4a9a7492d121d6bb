/*
 * Builds the bottom-sheet bodies shown over a chat (thread, forward, labels, seen-by, new poll and
 * pins), plus two suspend helpers that load scheduled messages and send a message at once. Each
 * sheet is a ColumnScope extension, so the caller provides the surrounding sheet column. Chat data
 * comes in through State<Data> or plain values, while typed input lives in remember'd state inside
 * each sheet. Sending and saving are launched in the caller's CoroutineScope, so that work is tied
 * to that scope rather than to a recomposition. Most sheets end with a Spacer that lifts the last
 * row above the navigation bar.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Reads this member's scheduled messages for a chat: {items:[{id,text,body,files,mentions,replyTo,scheduled_for}]}. */
suspend fun loadSched(ch: String, sched: MutableState<List<JSONObject>>) {
    // Any failure, network or parse, is swallowed, and sched keeps its previous list instead of
    // being cleared.
    try {
        // A reply without items gives an empty array, so the list becomes empty rather than
        // staying stale; Uri.encode escapes the chat id for the query string.
        val a = Net.get("/api/chat/scheduled?ch=" + Uri.encode(ch)).optJSONArray("items") ?: JSONArray()
        // mapNotNull drops entries that are not JSON objects; for example, [{...}, 3, {...}] gives
        // two items.
        sched.value = (0 until a.length()).mapNotNull { a.optJSONObject(it) }
    } catch (_: Exception) {}
}

/** Sends at once (silent: no sound on the others' phones); on failure the text goes back. */
suspend fun sendNow(ch: String, body: String, rp: Msg?, ctx: Context, text: MutableState<String>, silent: Boolean = false) {
    // Store.send reports failure as a non-null message string, and null means it went through;
    // rp's id is the reply target, and it is null when rp is null.
    val err = Store.send(ch, body, rp?.id, silent = silent)
    // On failure the body is written back into the field, replacing anything typed since, so the
    // user can send it again.
    if (err != null) { toast(ctx, err); text.value = body }
}

/**
 * Instant.toString gives an ISO-8601 UTC string, for example 0 ms becomes 1970-01-01T00:00:00Z;
 * that string goes to dayOf and clockOf, the same helpers the sheets below apply to at strings.
 */
object EpochTime {
    /** "Today, 14:05" for a time in epoch milliseconds. */
    fun friendlyWhen(ms: Long): String { val iso = Instant.ofEpochMilli(ms).toString(); return dayOf(iso) + ", " + clockOf(iso) }
}

/** A thread: its first message, the replies, and a field to answer in it. */
@Composable
fun ColumnScope.ThreadSheet(root: Msg, dState: State<Data>, look: Look, me: Int, ctx: Context, scope: CoroutineScope) {
    // Keyed on root.id, so opening another thread starts with an empty draft instead of carrying
    // this one over.
    val text = remember(root.id) { mutableStateOf("") }
    // This list is recomputed from all loaded messages on each recomposition, so a reply that
    // lands in dState appears without extra wiring; sorting ascending by at puts the first reply
    // on top.
    val replies = dState.value.msgs.values.filter { it.thread == root.id }.sortedBy { it.at }
    Text("Thread", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    MiniMsg(root, dState.value, root.byId == me)
    // The 420dp cap keeps the reply field below visible while a long thread scrolls inside the
    // sheet; the start padding indents replies under the root.
    LazyColumn(Modifier.heightIn(max = 420.dp).padding(start = 24.dp)) {
        // Keys are reply ids, and LazyColumn requires them to be distinct.
        items(replies.size, key = ThreadSheetItemKey({ it.id }, replies), contentType = ThreadSheetContentType(ThreadSheetNullType, replies)) { ThreadSheetItem(replies, dState)(this, it) }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(text.value, { text.value = it }, Modifier.weight(1f), textStyle = TextStyle(color = look.ink, fontSize = 16.sp), cursorBrush = SolidColor(orange),
            decorationBox = { inner -> ThreadSheetPlaceholder(look, text)(inner) })
        TextButton({
            // Trimming means a draft of only spaces is ignored and nothing is sent.
            val b = text.value.trim()
            // The field is cleared before the coroutine starts, so a second tap during the send
            // finds it empty and cannot send the same reply twice.
            if (b.isNotEmpty()) { text.value = ""; scope.launch { sendThreadReply(root, b, ctx, text) } }
        }) { Text("Send") }
    }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** Pick chats to forward [ids] to, with an optional note. */
@Composable
fun ColumnScope.ForwardSheet(ids: List<String>, dState: State<Data>, look: Look, ctx: Context, scope: CoroutineScope, onDismiss: () -> Unit) {
    // Neither note nor to is keyed, so both keep their values for as long as this sheet stays
    // composed.
    val note = remember { mutableStateOf("") }
    val to = remember { mutableStateOf(emptySet<String>()) }
    // The chats are re-sorted from dState on every recomposition, and ForwardSheetChatComparator
    // decides the order.
    val chats = dState.value.chans.values.sortedWith(ForwardSheetChatComparator(dState))
    // One message gives a plain Forward title; three give Forward 3 messages.
    Text(if (ids.size > 1) "Forward ${ids.size} messages" else "Forward", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    LazyColumn(Modifier.heightIn(max = 400.dp)) {
        // Every row receives the shared to state, which is the selection the send button reads;
        // keys are chat ids.
        items(chats.size, key = ForwardItemsKey({ (it as Chan).id }, chats), contentType = ForwardItemsContentType(ForwardItemsNullType, chats)) { ForwardSheetItem(chats[it], to, dState, look) }
    }
    OutlinedTextField(note.value, { note.value = it }, Modifier.fillMaxWidth().padding(horizontal = 20.dp), placeholder = { Text("Add a note (optional)") })
    // The button stays disabled until at least one chat is picked, so forwardSend never starts
    // with an empty target set.
    Button({ scope.launch { forwardSend(ids, ctx, onDismiss, note, to) } }, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), enabled = to.value.isNotEmpty()) { ForwardSendLabel(to) }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** Tick the workspace's labels for one of my messages, then save. */
@Composable
fun ColumnScope.LabelsSheet(m: Msg, look: Look, ctx: Context, scope: CoroutineScope, onDismiss: () -> Unit) {
    // The set starts from the labels already on the message, and a missing labels array gives an
    // empty set; keying on m.id reloads it when the message changes.
    val on = remember(m.id) { mutableStateOf(m.raw.optJSONArray("labels").let { a -> if (a == null) emptySet() else (0 until a.length()).map { a.optString(it) }.toSet() }) }
    Text("Labels", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    // Every label the workspace defines gets a row; k is the stored key and n is the shown name.
    for (l in Store.labels.value) {
        val k = l.optString("k")
        // Tapping anywhere on the row toggles k, the same change the checkbox makes, so either
        // target works.
        Row(Modifier.fillMaxWidth().clickable { on.value = if (k in on.value) on.value - k else on.value + k }.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The checkbox sets rather than toggles, using the checked value it reports.
            Checkbox(k in on.value, { on.value = if (it) on.value + k else on.value - k })
            Text(l.optString("n"), color = look.ink, fontSize = 16.sp)
        }
    }
    // LabelsSaveAction receives the on state itself, not a snapshot, and is invoked inside the
    // launched coroutine.
    Button({ scope.launch { LabelsSaveAction(m, onDismiss, ctx, on)() } }, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp)) { Text("Save") }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** Who has seen one of my messages: [{id,name,at}]. */
@Composable
fun ColumnScope.ReadBySheet(look: Look, readBy: JSONArray, d: Data) {
    // Entries that are not JSON objects are dropped; the list is typed List<Any?> to fit the key
    // and content-type helpers.
    val items: List<Any?> = (0 until readBy.length()).mapNotNull { readBy.optJSONObject(it) }
    Text("Seen by", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    LazyColumn(Modifier.heightIn(max = 460.dp)) {
        // Keys are person ids, so each person may appear only once in readBy.
        items(items.size, key = ReadBySheetKeyLookup({ (it as JSONObject).optInt("id") }, items), contentType = ReadBySheetTypeLookup(ReadBySheetNullType, items)) { i ->
            val o = items[i] as JSONObject
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Someone missing from d.people still gets an avatar, from a Person built with the
                // entry's id and name and the other two fields left empty.
                PersonAvatar(d.people[o.optInt("id")] ?: Person(o.optInt("id"), o.optString("name"), "", ""), 36)
                Text(o.optString("name"), Modifier.weight(1f).padding(start = 12.dp), color = look.ink, fontSize = 16.sp)
                // The same at string feeds both parts, giving the day, a comma, then the clock.
                Text(dayOf(o.optString("at")) + ", " + clockOf(o.optString("at")), color = look.muted, fontSize = 13.sp)
            }
        }
    }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** A new poll: question, options (PollOptionEditor) and the settings and send button (PollSettings). */
@Composable
fun ColumnScope.PollSheet(look: Look, ctx: Context, scope: CoroutineScope, ch: String, onDismiss: () -> Unit) {
    // The poll starts with two empty options; files runs parallel to opts with one picture slot
    // per option, where null means no picture, so their indexes must stay matched.
    val opts = remember { mutableStateListOf("", "") }
    val files = remember { mutableStateListOf<Uri?>(null, null) }
    val qfiles = remember { mutableStateListOf<Uri?>() }
    val question = remember { mutableStateOf("") }; val explain = remember { mutableStateOf("") }; val busy = remember { mutableStateOf("") }
    val anon = remember { mutableStateOf(false) }; val multi = remember { mutableStateOf(false) }; val quiz = remember { mutableStateOf(false) }
    // right starts at -1, an index no option has.
    val right = remember { mutableIntStateOf(-1) }; val pickFor = remember { mutableIntStateOf(-1) }
    // pickFor is the option the picture is for; -1 is the question's own picture.
    val pickOne = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { u -> if (u != null) { if (pickFor.intValue >= 0) files[pickFor.intValue] = u else qfiles.add(u) } }
    // The whole form is one LazyColumn capped at 560dp, so it scrolls as options are added.
    LazyColumn(Modifier.heightIn(max = 560.dp).padding(horizontal = 20.dp)) {
        item {
            Text("New poll", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            OutlinedTextField(question.value, { question.value = it }, Modifier.fillMaxWidth(), placeholder = { Text("Question") })
            // pickFor is set before launching, so the result callback knows the picture belongs to
            // the question.
            TextButton({ pickFor.intValue = -1; pickOne.launch("image/*") }) { Text(if (qfiles.isEmpty()) "Add a picture" else "${qfiles.size} picture(s)") }
        }
        // The row count follows opts.size, so adding or removing an option redraws the list.
        items(opts.size) { PollOptionEditor(opts, files, pickOne, quiz, right, ctx, pickFor, look)(this, it) }
        // PollSettings receives every piece of form state, including question, busy and qfiles,
        // since it holds the send button.
        item { PollSettings(opts, ctx, scope, ch, onDismiss, files, look, anon, multi, quiz, explain, busy, question, right, qfiles)(this) }
    }
}

/** Every pinned message of the chat; a tap scrolls to it, Unpin takes it off. */
@Composable
fun ColumnScope.PinsSheet(pins: List<Msg>, open: MutableState<Boolean>, msgs: List<Msg>, scope: CoroutineScope, list: androidx.compose.foundation.lazy.LazyListState, ctx: Context, look: Look) {
    Text("Pinned messages", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp))
    // The pins are passed in reverse of the order given; the true argument goes to PinnedBar as
    // is.
    LazyColumn(Modifier.heightIn(max = 460.dp)) { PinnedBar(pins.reversed(), open, msgs, scope, list, true, ctx, look) }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/*
 * Renders the action sheet for one chat message inside a caller's column: a row of quick reactions
 * with an optional full emoji grid, a tappable reaction summary, then a scrollable list of
 * actions. Nearly every action first sets menuState to null, closing the sheet, and then either
 * writes the message into one of the caller's MutableState holders (reply, edit, thread, forward,
 * labels, stop poll, reminder, selection) or launches a task on the supplied scope. Which actions
 * appear depends on whether the viewer posted the message, on the channel, on canPost and admin
 * status, and on the message's raw JSON.
 */
package co.raldevio.workspace

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shortcut
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The sheet owns no state of its own: it reads and writes only the holders passed in, so the
 * caller decides what each change means. Every value is read again on each recomposition.
 */
internal class MessageMenuSheet(
    private val ctx: Context,
    private val sel: Msg,
    private val me: Int,
    private val chan: Chan?,
    private val reactionsState: State<List<String>>,
    private val scope: CoroutineScope,
    private val look: Look,
    private val dState: State<Data>,
    private val menuState: MutableState<Msg?>,
    private val allReactsState: MutableState<Boolean>,
    private val whoReactedState: MutableState<Msg?>,
    private val replyState: MutableState<Msg?>,
    private val editingState: MutableState<Msg?>,
    private val ch: String,
    private val laterForState: MutableState<Pair<Msg, String>?>,
    private val canPost: Boolean,
    private val textState: MutableState<String>,
    private val pickedState: MutableState<Set<String>>,
    private val onOpen: (String) -> Unit,
    private val threadState: MutableState<Msg?>,
    private val forwardState: MutableState<List<String>?>,
    private val labellingState: MutableState<Msg?>,
    private val stopPollState: MutableState<Msg?>,
) {
    @Composable
    fun invoke(c: ColumnScope) {
        // Opening a reply clears editingState so replying and editing never run at once; Edit
        // below does the reverse by clearing replyState.
        val onReply = { menuState.value = null; replyState.value = sel; editingState.value = null }
        // The label is used both as the clip label and in the toast, so copying a link shows "Link
        // copied".
        val copyText = { label: String, t: String ->
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText(label, t))
            toast(ctx, "$label copied")
        }
        // Attachments we can offer to save (entries with a blank id
        // are skipped).
        val saveable = sel.files.filter { it.optString("id").isNotBlank() }
        // Compares the poster's id with the viewer's id. This gates Labels, Edit, Stop poll and
        // Delete, and hides "Message …" for the viewer's own messages.
        val mine = sel.byId == me
        // False when there is no channel.
        val isPinned = chan != null && Store.pinsOf(chan, dState.value).any { it.id == sel.id }

        // Quick reactions — one tap reacts; the button toggles the
        // full picker.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the first seven reactions sit inline. With ten reactions, seven show here, the
            // toggle button appears, and the grid below lists all ten, including the seven already
            // shown.
            val quick = reactionsState.value.take(7)
            for (em in quick) {
                Text(
                    em, fontSize = 26.sp,
                    modifier = Modifier
                        .clip(CircleShape)
                        .clickable {
                            // The sheet closes at once; the reaction is sent in a coroutine, so
                            // the UI does not wait for its result.
                            menuState.value = null
                            scope.launch { reactToSelectedMessage(sel, em) }
                        }
                        .padding(7.dp),
                )
            }
            if (reactionsState.value.size > 7) {
                IconButton(onClick = { allReactsState.value = !allReactsState.value }) {
                    ChatAllReactsIcon(look, allReactsState)
                }
            }
        }
        // The grid holds the whole reaction list, capped at 220dp high and scrolling inside that
        // limit.
        if (allReactsState.value) {
            LazyVerticalGrid(
                GridCells.Adaptive(48.dp),
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = 220.dp)
                    .padding(horizontal = 8.dp),
            ) {
                items(reactionsState.value.size) { i ->
                    val em = reactionsState.value[i]
                    Text(
                        em, fontSize = 26.sp,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable {
                                menuState.value = null
                                // Collapsing the grid here means the next time the sheet opens it
                                // starts with only the quick row.
                                allReactsState.value = false
                                scope.launch { reactToSelectedMessage(sel, em) }
                            }
                            .padding(7.dp),
                    )
                }
            }
        }

        // The summary row appears only when this message has at least one reaction entry.
        val reacts = dState.value.reacts[sel.id]
        if (!reacts.isNullOrEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Tapping the summary hands the message to the who-reacted view and closes
                        // the sheet.
                        whoReactedState.value = sel
                        menuState.value = null
                    }
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // All value lists are flattened, so each emoji is counted across every entry. For
                // [[A, B], [A]] the text is "A 2  B 1", in order of first appearance.
                val counts = reacts.values.flatten()
                    .groupingBy { it }.eachCount()
                    .entries.joinToString("  ") { "${it.key} ${it.value}" }
                Text(counts, fontSize = 15.sp, color = look.ink,
                    modifier = Modifier.weight(1f))
                Text("Who reacted ›", fontSize = 14.sp, color = orange)
            }
        }

        HorizontalDivider(Modifier.padding(vertical = 4.dp), color = look.line)
        // The action list scrolls on its own, so a message that qualifies for many actions still
        // fits beneath the reaction area.
        Column(Modifier.verticalScroll(rememberScrollState())) {
            // Reply, and — for top-level messages only — reply in a
            // thread.
            SheetItem(Icons.Filled.Reply, "Reply", onClick = onReply)
            // A blank thread value marks a top-level message, so replies inside a thread cannot
            // start a new thread.
            if (sel.thread.isBlank()) {
                SheetItem(Icons.Filled.Forum, "Reply in a thread", onClick = {
                    menuState.value = null
                    threadState.value = sel
                })
            }
            // Copy is offered only when there is text; a message with only attachments has nothing
            // to copy.
            if (sel.body.isNotBlank()) {
                SheetItem(Icons.Filled.ContentCopy, "Copy", onClick = {
                    menuState.value = null
                    copyText("Text", sel.body)
                })
            }
            // A deep link straight to this message.
            SheetItem(Icons.Filled.Link, "Copy link", onClick = {
                menuState.value = null
                copyText("Link", "${Net.BASE}/#/messages/${sel.channel}?m=${Uri.encode(sel.id)}")
            })
            // forwardState takes a list of ids. A single-element list forwards just this message.
            SheetItem(Icons.Filled.Shortcut, "Forward", onClick = {
                menuState.value = null
                forwardState.value = listOf(sel.id)
            })
            // Hidden when the channel is flagged self, or when ch is "dm-" followed by the
            // viewer's id (for example "dm-42" when me is 42). If there is no channel, only the
            // second check applies.
            if (chan?.self != true && ch != "dm-$me") {
                SheetItem(Icons.Filled.BookmarkBorder, "Save to Saved messages", onClick = {
                    menuState.value = null
                    scope.launch { ForwardToSavedTask(me, sel, ctx)() }
                })
            }
            // The reminder gets the message paired with a display name, which falls back to "Chat"
            // when there is no channel.
            SheetItem(Icons.Filled.Alarm, "Remind me later", onClick = {
                menuState.value = null
                val nm = chan?.let { c -> Store.chatName(c, dState.value) } ?: "Chat"
                laterForState.value =
                    Pair(
                        sel,
                        nm
                    )
            })
            // The label reflects isPinned as computed for this composition, and that value is
            // passed to PinMessageTask unchanged.
            if (canPost) {
                // Without a channel, isPinned is false, so the item reads "Pin".
                SheetItem(
                    Icons.Filled.PushPin, if (isPinned) "Unpin" else "Pin",
                    onClick = {
                        menuState.value = null
                        scope.launch { PinMessageTask(sel, isPinned, ctx)() }
                    },
                )
            }
            // Each attachment becomes an object with a relative "/api/files/<id>" url, a name and
            // a mime, while the base URL is passed separately. If ctx is not an Activity, nothing
            // is shared, but the sheet still closes.
            if (saveable.isNotEmpty()) {
                SheetItem(Icons.Filled.Share, "Share", onClick = {
                    val act = ctx as? Activity
                    menuState.value = null
                    if (act != null) ShareOut.share(
                        act,
                        Net.BASE,
                        org.json.JSONArray(
                            saveable.map {
                                // Missing name or mime fields come through as empty strings,
                                // because optString returns "" when a key is absent.
                                JSONObject()
                                    .put("url", "/api/files/" + it.optString("id"))
                                    .put("name", it.optString("name"))
                                    .put("mime", it.optString("mime"))
                            }
                        ).toString(),
                    )
                })
            }
            // With three saveable files the label reads "Save all 3". saveFile is then called once
            // for each file, in list order.
            if (saveable.isNotEmpty()) {
                SheetItem(
                    Icons.Filled.Download,
                    if (saveable.size > 1) "Save all ${saveable.size}" else "Save",
                    onClick = {
                        menuState.value = null
                        for (att in saveable) saveFile(ctx, att)
                    },
                )
            }
            // Labels — hidden when there are none.
            if (mine && Store.labels.value.isNotEmpty()) {
                // Only the poster can label a message; the labelling flow receives the message
                // itself.
                SheetItem(Icons.Filled.Label, "Labels", onClick = {
                    menuState.value = null
                    labellingState.value = sel
                })
            }
            // Calls, polls and meetings cannot be edited. For other messages, Edit loads the body
            // into the composer text and clears any pending reply.
            if (mine && sel.call == null && !sel.raw.has("poll") && !sel.raw.has("meeting")) {
                SheetItem(Icons.Filled.Edit, "Edit", onClick = {
                    menuState.value = null
                    editingState.value = sel
                    replyState.value = null
                    textState.value = sel.body
                })
            }
            // Stop a live poll (poll creator / admin). Only shown while
            // open.
            sel.raw.optJSONObject("poll")?.let { poll ->
                if (!poll.optBoolean("closed") && (mine || Store.admin)) {
                    // A poll object with a "quiz" key gets the quiz wording. The item disappears
                    // once the poll is marked closed.
                    SheetItem(
                        Icons.Filled.Block,
                        if (poll.has("quiz")) "Stop quiz" else "Stop poll",
                        onClick = {
                            menuState.value = null
                            stopPollState.value = sel
                        },
                    )
                }
            }
            // Select starts multi-selection with only this message, replacing any earlier
            // selection set.
            SheetItem(Icons.Filled.CheckCircle, "Select", onClick = {
                menuState.value = null
                pickedState.value =
                    setOf(
                        sel.id
                    )
            })
            if (!mine) {
                // Uses the poster's name up to its first space, so "First Last" gives "Message
                // First". A name with no space is used whole.
                SheetItem(Icons.Filled.Person, "Message ${sel.by.substringBefore(' ')}",
                    onClick = {
                        menuState.value = null
                        scope.launch { OpenDirectMessage(sel, onOpen)() }
                    })
            }
            // Delete is shown to the poster, to the user whose id matches the channel's byId, and
            // to admins. It is drawn in red to set it apart from the other actions.
            if (mine || chan?.byId == me || Store.admin) {
                SheetItem(
                    Icons.Filled.Delete, "Delete", Color(0xFFB42318),
                    onClick = {
                        menuState.value = null
                        scope.launch { RemoveMessageTask(sel, ctx)() }
                    },
                )
            }
            // Padding for the navigation bar plus 12dp keeps the last action clear of the system
            // bar when scrolled to the end.
            Spacer(Modifier.navigationBarsPadding().height(12.dp))
        }
    }
}

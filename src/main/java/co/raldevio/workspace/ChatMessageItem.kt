/*
 * Renders one chat message as a lazy-list row. It compares the message with the previous shown one
 * to decide whether it starts a new visual group. In channels that are neither DMs nor groups,
 * non-call messages are wrapped in a bordered card. Taps, selection toggles, swipes, reactions and
 * reply jumps only write into caller-owned MutableState holders or launch work on the given scope,
 * so the item keeps no state of its own. In card mode it also previews recent thread replies and
 * adds a Reply row, both opening the thread.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
internal fun LazyItemScope.ChatMessageItem(
    shown: List<Msg>,
    index: Int,
    msg: Msg,
    day: String,
    chan: Chan?,
    look: Look,
    me: Int,
    threads: Map<String, Int>,
    picked: MutableState<Set<String>>,
    scope: CoroutineScope,
    ctx: Context,
    msgs: List<Msg>,
    flash: MutableState<String?>,
    state: LazyListState,
    openMedia: (JSONObject) -> Unit,
    profile: MutableState<Int>,
    canPost: Boolean,
    reply: MutableState<Msg?>,
    editing: MutableState<Msg?>,
    d: State<Data>,
    find: MutableState<Boolean>,
    q: MutableState<String>,
    thread: MutableState<Msg?>,
    readBy: MutableState<JSONArray?>,
    failedMsg: MutableState<Msg?>,
    menu: MutableState<Msg?>,
) {
    // For the first item (index 0) prev is null, which forces group to true.
    val prev = shown.getOrNull(index - 1)
    val sameDay = prev != null && dayOf(prev.at) == day
    // group is false only when a previous message exists, has the same byId, falls on the same day
    // and is not a call. For example, two consecutive same-day texts from one sender give false
    // for the second.
    val group = prev == null || prev.byId != msg.byId || !sameDay || prev.call != null
    // A null chan never enables card mode, and calls are always drawn without a card.
    val alone = chan != null && chan.kind != "dm" && !chan.group && msg.call == null
    val cardM = if (alone) Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp)).border(
        BorderStroke(1.dp, look.line), RoundedCornerShape(14.dp)
    ).padding(6.dp) else Modifier
    Column(cardM) {
        // In card mode the group flag is forced true and the thread count is passed as 0, because
        // replies are previewed inline below. A message missing from threads also counts as 0.
        Bubble(msg, d.value, chan, msg.byId == me, group || alone, if (alone) 0 else (threads[msg.id] ?: 0), { thread.value = msg }, { readBy.value = it }, {
            // Tap on a bubble: open a failed message, toggle it while selecting, or open its menu.
            if (msg.error.isNotEmpty()) failedMsg.value = msg
            else if (picked.value.isNotEmpty()) picked.value = if (msg.id in picked.value) picked.value - msg.id else picked.value + msg.id
            else menu.value = msg
        }, {
            // This callback toggles membership even when nothing is selected, so it is the path
            // that can start a selection; the tap handler above only toggles once a selection
            // exists.
            picked.value = if (msg.id in picked.value) picked.value - msg.id else picked.value + msg.id
        }, selected = msg.id in picked.value || msg.id == flash.value, onReact = { em ->
            scope.launch { reactAndToast(msg, em, ctx) }
        }, onReply = { id ->
            // The reply header points to the original — jump to it in the channel.
            jumpToMessage(msgs, ctx, scope, flash, state, id)
        }, onOpenAtt = openMedia, onProfile = { profile.value = it }, onSwipe = {
            if (picked.value.isEmpty() && canPost && msg.call == null) {
                // Starting a reply clears any edit in progress. The swipe is ignored while
                // selecting, without posting rights, or on calls.
                reply.value = msg; editing.value = null
            }
        }, q = if (find.value) q.value else "")
        if (alone) {
            // Inline up-to-2 recent thread replies under the parent, then a
            // full-width "Reply" row.
            val recent = d.value.msgs.values.filter { it.thread == msg.id }.sortedBy { it.at }
            if (recent.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(10.dp)).background(look.quote).clickable { thread.value = msg }.padding(6.dp)) {
                    // With 5 replies this reads "3 more replies from" followed by the distinct
                    // first words of the three older authors' by values, at most three names. With
                    // 3 replies it reads "1 more reply".
                    if (recent.size > 2) Text("${recent.size - 2} more repl" + (if (recent.size == 3) "y" else "ies") + " from " + recent.dropLast(2).map { it.by.substringBefore(' ') }.distinct().take(3).joinToString(", "), color = orange, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(4.dp))
                    // takeLast on the ascending list shows the two newest replies.
                    recent.takeLast(2).forEach { r -> MiniMsg(r, d.value, mine = false) }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { thread.value = msg }
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.AutoMirrored.Filled.Reply, contentDescription = null, Modifier.size(18.dp), tint = look.muted)
                Text("  Reply", color = look.muted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

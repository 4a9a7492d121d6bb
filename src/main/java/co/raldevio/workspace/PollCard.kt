/*
 * Reads the poll straight from the message's raw JSON on every recomposition: options from "opts",
 * voter id arrays keyed by option id from "votes", and the closed, multi, anon and quiz fields.
 * Two derived values, the number of distinct voters and the options the current user voted for,
 * decide between voting mode and results mode. Votes and retractions are launched in the
 * composition's coroutine scope through pollVoteOption, pollVotePicks and pollRetract. The only
 * local state is the pending ticks and whether the voters sheet is open, and both reset when
 * msg.id changes.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A poll message's card (the Bubble shows it for a message with a `poll`): the question and its
 * options. Before voting, a tap votes (or ticks, then "Vote", when several answers are allowed);
 * after voting, or once the poll is stopped, the share of votes per option, the right answer of a
 * quiz with its explanation, "Retract vote" while open, and who voted unless it is anonymous.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PollCard(msg: Msg, data: Data) {
    // A message with no "poll" object composes nothing.
    val poll = msg.raw.optJSONObject("poll") ?: return
    val ctx = LocalContext.current; val scope = rememberCoroutineScope(); val look = LocalLook.current
    // With no signed-in user the id is 0.
    val me = data.me?.id ?: 0
    // A missing "opts" array gives no options, and entries that are not objects are dropped.
    val opts = poll.optJSONArray("opts").let { a -> if (a == null) emptyList() else (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
    val votes = poll.optJSONObject("votes") ?: JSONObject()
    // Returns the voter ids for one option id; a missing array gives none, and a non-number entry
    // reads as 0.
    fun voters(id: String) = votes.optJSONArray(id)?.let { a -> (0 until a.length()).map { a.optInt(it) } } ?: emptyList()
    // People, not ticks: one person may tick several options.
    val total = opts.flatMap { voters(it.optString("id")) }.toSet().size
    val mine = opts.map { it.optString("id") }.filter { me in voters(it) }
    val closed = poll.optBoolean("closed"); val multi = poll.optBoolean("multi"); val anon = poll.optBoolean("anon")
    // "quiz" holds the index of the right option. When it is absent, -1 matches no row index i.
    val right = if (poll.has("quiz")) poll.optInt("quiz", -1) else -1
    val results = mine.isNotEmpty() || closed
    val pick = remember(msg.id) { mutableStateOf(emptyList<String>()) }
    var votesOpen by remember(msg.id) { mutableStateOf(false) }
    Column(Modifier.widthIn(min = 220.dp, max = 320.dp).padding(4.dp)) {
        Text(poll.optString("q"), color = look.ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Tags are joined by a middle dot, so an anonymous, closed quiz reads "Anonymous · Quiz ·
        // Final results". A quiz shows "Quiz" even if multi is set, and no tags give "Poll".
        Text(listOfNotNull(if (anon) "Anonymous" else null, if (right >= 0) "Quiz" else if (multi) "Several answers" else null,
            if (closed) "Final results" else null).joinToString(" · ").ifEmpty { "Poll" }, color = look.muted, fontSize = 12.sp)
        opts.forEachIndexed { i, o ->
            val id = o.optString("id"); val n = voters(id).size
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(enabled = !results) {
                // In a multi poll a tap toggles the id in pick and nothing is sent until Vote.
                // Otherwise the tap votes at once.
                if (multi) pick.value = if (id in pick.value) pick.value - id else pick.value + id
                else scope.launch { pollVoteOption(msg, id, ctx) }
            }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                if (!results && multi) Checkbox(id in pick.value, null)
                o.optJSONObject("file")?.let { f -> AsyncImage(Net.fileUrl(f.optString("id")), f.optString("name"),
                    Modifier.padding(end = 8.dp).size(36.dp).clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop) }
                Column(Modifier.weight(1f)) {
                    Text(o.optString("text").ifBlank { o.optJSONObject("file")?.optString("name") ?: "" }, color = look.ink, fontSize = 15.sp)
                    // The share is of distinct voters, not ticks, so in multi polls the shares can
                    // add up past 100%. For example, 3 of 4 people gives 0.75.
                    if (results) LinearProgressIndicator(progress = { if (total == 0) 0f else n.toFloat() / total },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = if (right == i) Color(0xFF43A047) else look.accent)
                }
                // Integer division truncates, so 2 of 3 voters shows 66%, and zero voters shows 0%
                // instead of dividing by zero.
                if (results) Text("${if (total == 0) 0 else n * 100 / total}%", Modifier.padding(start = 8.dp), color = look.muted, fontSize = 13.sp)
                // The right answer is shown in green and labelled "Right answer" even when it is
                // also my vote, and my other votes use the accent colour.
                if (results && (id in mine || right == i)) Icon(Icons.Filled.CheckCircle, if (right == i) "Right answer" else "Your vote",
                    Modifier.padding(start = 4.dp).size(18.dp), tint = if (right == i) Color(0xFF43A047) else look.accent)
            }
        }
        // The explanation appears only in results mode, only for a quiz, and only when it is not
        // blank.
        if (results && right >= 0 && poll.optString("explain").isNotBlank()) Text(poll.optString("explain"), color = look.muted, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$total vote${if (total == 1) "" else "s"}", Modifier.weight(1f), color = look.muted, fontSize = 12.sp)
            // Only multi polls in voting mode have this button, and it stays disabled until at
            // least one option is ticked.
            if (!results && multi) TextButton({ scope.launch { pollVotePicks(msg, pick, ctx) } }, enabled = pick.value.isNotEmpty()) { Text("Vote") }
            if (mine.isNotEmpty() && !closed) TextButton({ scope.launch { pollRetract(msg, ctx) } }) { Text("Retract vote") }
            // Voter lists are hidden for anonymous polls and when nobody has voted.
            if (!anon && total > 0) TextButton({ votesOpen = true }) { Text("View votes") }
        }
    }
    if (votesOpen) ModalBottomSheet(onDismissRequest = { votesOpen = false }, containerColor = look.card) {
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
            // PollVotesHeader is a composable function object, so it is built, then called with
            // this item scope.
            item { PollVotesHeader(poll, look, total)(this) }
            PollVoters(opts, votes, look, data)
        }
    }
}

package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import org.json.JSONArray
import org.json.JSONObject

/** Sends the poll: every attached file is uploaded first (option files, then the
 *  question files) and its upload result lands in the poll, which is then sent
 *  to the channel. Any failure clears the busy label and is shown as a toast. */
internal suspend fun submitPoll(
    files: SnapshotStateList<Uri?>,
    qfiles: SnapshotStateList<Uri?>,
    opts: SnapshotStateList<String>,
    onDismiss: () -> Unit,
    ch: String,
    ctx: Context,
    busy: MutableState<String>,
    q: MutableState<String>,
    anon: MutableState<Boolean>,
    multi: MutableState<Boolean>,
    quiz: MutableState<Boolean>,
    right: MutableIntState,
    explain: MutableState<String>,
) {
    // Upload progress is reported as (current, total) over all attached files.
    val total = files.count { it != null } + qfiles.count { it != null }
    // Shared counter across both loops, so progress runs 1..total: files [a, null, b] and two
    // question files give total 4; options upload as 1 and 2, questions as 3 and 4.
    var n = 0
    try {
        val optionsJson = JSONArray()
        opts.forEachIndexed { i, text ->
            // Votes and results key on the option id.
            val obj = JSONObject().put("id", "o${i + 1}").put("text", text.trim())
            // Files match options by index; a null entry or an index past the end leaves that
            // option without a "file" key.
            files.getOrNull(i)?.let {
                n += 1
                // Options keep the whole upload result, as question files do.
                obj.put("file", uploadPollFile(ctx, ch, busy, it, n, total))
            }
            optionsJson.put(obj)
        }
        val questionFiles = JSONArray()
        qfiles.filterNotNull().forEach {
            n += 1
            questionFiles.put(uploadPollFile(ctx, ch, busy, it, n, total))
        }
        val poll = JSONObject()
            .put("q", q.value.trim())
            .put("opts", optionsJson)
            .put("anon", anon.value)
            // A quiz poll is always single-choice, regardless of the flag.
            .put("multi", multi.value && !quiz.value)
        if (quiz.value) {
            poll.put("quiz", right.intValue)
            poll.put("explain", explain.value.trim())
        }
        busy.value = ""
        onDismiss()
        Store.send(ch, "", null, questionFiles, null, false, poll)?.let { toast(ctx, it) }
    } catch (e: Exception) {
        // A throwing upload stops here before Store.send, so no poll is sent.
        busy.value = ""
        toast(ctx, e.message ?: "Couldn't upload: try again.")
    }
}

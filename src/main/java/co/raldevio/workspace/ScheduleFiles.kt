/*
 * Schedules a chat message with attachments: files upload one by one, the message posts to the
 * scheduled-chat endpoint, and success clears the text and nudges Store.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

// Uploads each file under its own progress entry in ups, then schedules a message
// carrying the uploaded files for dt.
suspend fun scheduleFiles(
    files: List<Pair<Uri, String?>>,
    ups: SnapshotStateMap<String, Pair<String, Float>>,
    ctx: Context,
    ch: String,
    body: String,
    dt: ZonedDateTime,
    sending: MutableIntState,
    text: MutableState<String>,
) {
    // Raises the in-flight count by the number of files; the outer finally subtracts the same
    // amount, so it balances on failure too.
    sending.intValue = sending.intValue + files.size
    try {
        val refs = JSONArray()
        for ((uri, name) in files) {
            val key = uri.toString()
            // The label falls back to the URI's last path segment, then to "file".
            val label = name ?: uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            ups[key] = label to 0f
            // Progress callbacks overwrite this entry, and finally always removes it; a failed
            // upload skips the remaining files and the post.
            try { refs.put(Store.uploadFile(ctx, name, uri, ch) { p -> ups[key] = label to p }) }
            finally { ups.remove(key) }
        }
        val msg = JSONObject()
            .put("channel", ch)
            .put("body", body.trim())
            .put("files", refs)
            .put("mentions", JSONArray())
        val payload = JSONObject()
            .put("message", msg)
            .put("at", dt.toInstant().toString())
        Net.post("/api/chat/scheduled", payload)
        toast(ctx, "Scheduled for ${dt.format(DateTimeFormatter.ofPattern("EEE d MMM, h:mm a"))}")
        text.value = ""
        Store.nudge()
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't schedule it.")
    } finally {
        sending.intValue = sending.intValue - files.size
    }
}

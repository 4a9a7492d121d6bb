/*
 * The scheduled body, files, mentions and any non-blank replyTo are written as a new message
 * document under a fresh id. The queue entry is then deleted by its id, and the code calls
 * Store.nudge and reloads the schedule list. Any failure along the way is shown as a toast.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Click handler for a scheduled message: send it now (move it into messages, drop from queue). */
internal class SendScheduledNow(
    private val scope: CoroutineScope,
    private val ch: String,
    private val x: JSONObject,
    private val ctx: Context,
    private val sched: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try {
                Net.put(
                    "/api/docs/messages/" + Store.newId("m"), JSONObject()
                        .put("channel", ch)
                        .put("body", x.optString("body"))
                        .put("files", x.optJSONArray("files") ?: JSONArray())
                        .put("mentions", x.optJSONArray("mentions") ?: JSONArray())
                        .also { obj -> if (x.optString("replyTo").isNotBlank()) obj.put("replyTo", x.optString("replyTo")) }
                )
                // The delete runs only after the put succeeds, so a failed put leaves the entry in
                // the queue.
                Net.delete("/api/chat/scheduled/" + x.optString("id"))
                Store.nudge(); loadSched(ch, sched)
            } catch (e: Exception) {
                toast(ctx, e.message ?: "Couldn't send it.")
            }
        }
    }
}

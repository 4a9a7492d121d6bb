/*
 * Deletes a scheduled message by its id on the server, then reloads the channel's schedule into
 * sched; any exception becomes a toast.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun chatDeleteScheduled(x: JSONObject, ctx: Context, ch: String, sched: MutableState<List<JSONObject>>) {
    try {
        Net.delete("/api/chat/scheduled/" + x.optString("id"))
        loadSched(ch, sched)
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't delete it.")
    }
}

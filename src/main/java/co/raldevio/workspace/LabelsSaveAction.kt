/*
 * Saves a message's labels by PUTting the whole message back, with its labels replaced by the
 * current selection. On success it nudges the Store and dismisses. On failure it shows a toast and
 * stays open.
 */
package co.raldevio.workspace

import android.content.Context

import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

internal class LabelsSaveAction(
    private val m: Msg,
    private val onDismiss: () -> Unit,
    private val ctx: Context,
    private val on: MutableState<Set<String>>,
) {
    suspend operator fun invoke() {
        // If the raw message has no mentions array, an empty one is sent.
        val obj = JSONObject()
            .put("channel", m.channel)
            .put("body", m.body)
            .put("files", JSONArray(m.files))
            .put("mentions", m.raw.optJSONArray("mentions") ?: JSONArray())
            .put("thread", m.thread)
            .put("labels", JSONArray(on.value.toList()))
        // The everyone flag is sent only when it is true.
        if (m.raw.optBoolean("everyone")) obj.put("everyone", true)
        try {
            Net.put("/api/docs/messages/${m.id}", obj)
            Store.nudge()
            onDismiss()
        } catch (e: Exception) { toast(ctx, e.message ?: "Couldn't save.") }
    }
}

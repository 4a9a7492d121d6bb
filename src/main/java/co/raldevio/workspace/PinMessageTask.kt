/*
 * Toggles the message's pin by posting the opposite of pinned, then nudges the store and shows the
 * new state. Errors become a toast.
 */
package co.raldevio.workspace

import android.content.Context
import org.json.JSONObject

class PinMessageTask(
    private val sel: Msg,
    private val pinned: Boolean,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        try {
            val j = JSONObject()
                .put("id", sel.id)
                .put("on", !pinned)
            Net.post("/api/chat/pin", j)
            Store.nudge()
            toast(ctx, if (pinned) "Unpinned" else "Pinned: everyone here is told")
        } catch (e: Exception) {
            toast(ctx, e.message ?: "Couldn't pin it.")
        }
    }
}

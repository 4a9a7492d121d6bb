/*
 * Forwards the selected message to the chat that Store.dmWith(me) returns, then nudges the store
 * and shows a toast. Any failure becomes a toast.
 */
package co.raldevio.workspace

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class ForwardToSavedTask(
    private val me: Int,
    private val sel: Msg,
    private val ctx: Context,
) {
    suspend operator fun invoke() {
        try {
            // A null chat is turned into an exception so that it reaches the same toast as other
            // failures.
            val s = Store.dmWith(me)
                ?: throw Exception("Couldn't open Saved messages.")
            val j = JSONObject()
                .put("ids", JSONArray().put(sel.id))
                .put("to", JSONArray().put(s))
            Net.post("/api/chat/forward", j)
            Store.nudge()
            toast(ctx, "Saved")
        } catch (e: Exception) {
            toast(ctx, e.message ?: "Couldn't save it.")
        }
    }
}

/*
 * Click handler that posts the message id with on set to false to the pin endpoint, then calls
 * Store.nudge and shows a confirmation toast; any exception is shown as a toast instead.
 */
package co.raldevio.workspace

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class UnpinAction(
    private val scope: CoroutineScope,
    private val p: Msg,
    private val ctx: Context,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            try { Net.post("/api/chat/pin", JSONObject().put("id", p.id).put("on", false)); Store.nudge(); toast(ctx, "Unpinned") }
            catch (e: Exception) { toast(ctx, e.message ?: "Couldn't unpin.") }
        }
    }
}

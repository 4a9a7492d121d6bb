/*
 * Asks the server to send a test push, toasts how many phones got it or the error, then reloads
 * the profile 1.5 seconds later even on failure.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun sendPushTest(ctx: Context, me: MutableState<JSONObject?>, log: MutableState<List<JSONObject>>) {
    try {
        val r = Net.post("/api/push/test")
        val n = r.optInt("phones")
        toast(ctx, "Sent to $n phone${if (n == 1) "" else "s"}")
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't send.")
    }
    delay(1500)
    reload(me, log)
}

/*
 * Posts a call action to the server, then toasts the caller-supplied success text, or the
 * exception's message if the post throws.
 */
package co.raldevio.workspace

import android.widget.Toast
import org.json.JSONObject

internal suspend fun postCallAction(
    ui: CallUi, path: String, body: JSONObject, done: String,
    activity: CallActivity
) {
    val msg = try {
        Net.post("/api/calls/${ui.id}/$path", body)
        done
    } catch (e: Exception) {
        "Couldn't do that: ${e.message ?: "try again"}"
    }
    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show()
}

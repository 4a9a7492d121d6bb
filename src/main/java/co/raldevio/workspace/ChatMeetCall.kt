/*
 * Asks the server for a Meet link titled after the chat, posts the link into the chat as a
 * message, then opens it. A blank link or any exception shows a toast and returns before opening
 * anything.
 */
package co.raldevio.workspace

import android.content.Context

import androidx.compose.runtime.State
import androidx.compose.ui.platform.UriHandler

import java.time.Instant

import org.json.JSONObject

suspend fun startChatMeetCall(c: Chan?, ctx: Context, ch: String, uri: UriHandler, d: State<Data>) {
    val link = try {
        // A null chat yields the title "Chat call".
        val title = (c?.let { Store.chatName(it, d.value) } ?: "Chat") + " call"
        val r = Net.post("/api/chat/meet", JSONObject().put("title", title).put("start", Instant.now().toString()).put("minutes", 60))
        val link = r.optString("link")
        if (link.isBlank()) {
            toast(ctx, "Couldn't make a Meet link.")
            return
        }
        Store.send(ch, "📹 Meeting started: $link")
        link
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't make a Meet link.")
        return
    }
    // Opening the link is best effort; the meeting message is already sent.
    try { uri.openUri(link) } catch (_: Exception) {}
}

package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

import org.json.JSONArray
import org.json.JSONObject

suspend fun forwardSend(ids: List<String>,context: Context,onDismiss: () -> Unit,noteState: MutableState<String>,toState: MutableState<Set<String>>){
    try {
        // An optional note is sent as its own message first.
        if (!noteState.value.isBlank())
            for (cid in toState.value) Store.send(cid, noteState.value.trim())
        // Split the selection: messages with a large file that is gone are
        // sent again from this phone's copies, the rest forward on the server.
        val all = Store.data.value.msgs
        val staged = ids.mapNotNull { all[it] }
        // Every file of such a message must be present on this phone, not only the gone ones.
        val onPhone = staged.filter { m -> m.files.any {
            Big.isBig(it) && Big.state(it.optString("id"))?.gone == true
        } }
        // A file this phone no longer holds can't be sent again.
        for (m in onPhone) for (f in m.files) {
            val id = f.optString("id")
            if (Big.local(context, id) == null)
                throw Exception("This phone doesn't have ${f.optString("name")}, so it can't be sent again.")
        }
        // Runs only after every file passed the check above, so one missing file stops the whole
        // resend before anything is queued. The note may already be sent.
        for (m in onPhone) {
            val picks = m.files.map { f ->
                (Big.local(context, f.optString("id"))!!) to f.optString("name")
            }
            for (cid in toState.value)
                Uploads.add(context, cid, picks, m.body, null, false, true)
        }
        // Ids missing from the local store stay in this list, so the server still forwards them.
        val rest = ids.filter { i -> onPhone.none { it.id == i } }
        if (rest.isNotEmpty()) {
            Net.post("/api/chat/forward", JSONObject()
                .put("ids", JSONArray(rest))
                .put("to", JSONArray(toState.value.toList())))
        }
        // The resend message wins, even when some messages were also forwarded on the server.
        toast(context, when {
            onPhone.isNotEmpty() -> "Sending again from this phone: the chat shows how far it is"
            toState.value.size > 1 -> "Forwarded to ${toState.value.size} chats"
            else -> "Forwarded"
        })
        Store.nudge(); onDismiss()
    } catch (e: Exception) { toast(context, e.message ?: "Couldn't forward.") }
}

package co.raldevio.workspace

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

object Typing {
    private var last = 0L

    // Sends at most one typing notice every 4 seconds; failures are ignored.
    fun ping(ch: String) {
        val now = System.currentTimeMillis()
        // The 4000 ms window is shared by all channels, so a ping for another channel inside it is
        // dropped too.
        if (now - last < 4000) return
        last = now
        CoroutineScope(Dispatchers.IO).launch { try { Net.post("/api/chat/typing", JSONObject().put("ch", ch)) } catch (e: Exception) {} }
    }
}

package co.raldevio.workspace

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

// Collects the candidates gathered during a short delay and sends them as one signal.
suspend fun sendIceBatch(p: Calls.Peer) {
    // Candidates arriving during the 250 ms wait are sent in the same batch. An empty batch sends
    // nothing.
    delay(250)
    val arr = JSONArray()
    for (o in p.out) arr.put(o)
    p.out.clear()
    if (arr.length() > 0) Calls.sig(p.uid, "ice", JSONObject().put("c", arr))
}

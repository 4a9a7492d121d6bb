/*
 * Posts a reaction signal to "to" 0 on the call's signal endpoint, silently dropping any
 * exception.
 */
package co.raldevio.workspace

import org.json.JSONObject

suspend fun postReact(id: String, e: String) {
    try {
        Net.post(
            "/api/calls/$id/signal",
            JSONObject().put("to", 0).put("kind", "react").put("data", JSONObject().put("e", e))
        )
    } catch (ignored: Exception) {
    }
}

/*
 * Sends a signal of the given kind and data to peer `to` on the call's signal endpoint; exceptions
 * are swallowed, so callers never see failure.
 */
package co.raldevio.workspace

import org.json.JSONObject

suspend fun postSignal(id: String, to: Int, kind: String, data: JSONObject) {
    try {
        Net.post(
            "/api/calls/$id/signal",
            JSONObject().put("to", to).put("kind", kind).put("data", data)
        )
    } catch (ignored: Exception) {
    }
}

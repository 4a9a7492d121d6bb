/*
 * Posts a leave for the call, with how "cancelled" or empty; failures are ignored.
 */
package co.raldevio.workspace

import org.json.JSONObject

internal suspend fun hangupCall (id: String, cancel: Boolean) {
        try { Net.post("/api/calls/$id/leave", JSONObject().put("how", if (cancel) "cancelled" else "")) } catch (e: Exception) { }
    }

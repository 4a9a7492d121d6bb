package co.raldevio.workspace

import org.json.JSONObject

// Leaves the call with how = "declined"; any error is ignored.
suspend fun declineCall (id: String) {
        // Declining is best-effort, and a failed post never reaches the caller.
        try {
            Net.post(
                "/api/calls/$id/leave",
                JSONObject().put("how", "declined")
            )
        } catch (e: Exception) {
        }
    }

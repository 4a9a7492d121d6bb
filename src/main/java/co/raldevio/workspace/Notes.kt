package co.raldevio.workspace

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** The notification list, shared with the web app through the same server API. */
object Notes {
    /** The server's list, as returned by /api/notes. */
    val list = MutableStateFlow(JSONObject())

    /**
     * Failures are ignored, so the list keeps its last value.
     */
    suspend fun load() { try { list.value = Net.get("/api/notes") } catch (e: Exception) { } }

    /**
     * Reloads only after the read request succeeds.
     */
    suspend fun readAll() { try { Net.post("/api/notes/read"); load() } catch (e: Exception) { } }
}

/*
 * Keeps the current user's polls in a state flow and sends vote, close and retract requests; each
 * successful request reloads the polls and nudges Store and returns null, while a failure returns
 * the exception message.
 */
package co.raldevio.workspace

import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

object Polls {
  val mine = MutableStateFlow(JSONObject())

  /**
   * Load failures are swallowed, so mine keeps its previous value.
   */
  suspend fun load() { try { mine.value = Net.get("/api/chat/polls/mine") } catch (_: Exception) {} }

  suspend fun vote(id: String, choice: List<String>): String? = try {
    Net.post("/api/chat/polls/vote", JSONObject().put("id", id).put("choice", JSONArray(choice)))
    load(); Store.nudge(); null
  } catch (e: Exception) { e.message }

  suspend fun close(id: String): String? = try {
    Net.post("/api/chat/polls/close", JSONObject().put("id", id))
    load(); Store.nudge(); null
  } catch (e: Exception) { e.message }

  suspend fun retract(id: String): String? = try {
    Net.post("/api/chat/polls/retract", JSONObject().put("id", id))
    load(); Store.nudge(); null
  } catch (e: Exception) { e.message }
}

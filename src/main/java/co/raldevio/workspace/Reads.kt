/*
 * Fetches a channel's read info and publishes it paired with the channel id.
 */
package co.raldevio.workspace

import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

object Reads {
  val of = MutableStateFlow("" to JSONObject()) // ch, msgs

  suspend fun load(ch: String) {
    try {
      val r = Net.get("/api/chat/reads?ch=" + Uri.encode(ch))
      // A missing msgs field becomes an empty object.
      of.value = ch to (r.optJSONObject("msgs") ?: JSONObject())
    } catch (_: Exception) {}
  }
}

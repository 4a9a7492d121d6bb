/*
 * Launches postCallAction on the activity's lifecycle scope, sending an invite whose people array
 * holds this person's id.
 */
package co.raldevio.workspace

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class InvitePersonAction(
  private val person: Person,
  private val activity: CallActivity,
  private val ui: CallUi,
) : Function0<Unit> {
  override fun invoke() {
    // Only the text before the first space is shown, so "A B" gives "Ringing A…".
    activity.lifecycleScope.launch { postCallAction(
      ui,
      "invite",
      JSONObject().put("people", JSONArray().put(person.id)),
      "Ringing ${person.name.substringBefore(' ')}…",
      activity,
    ) }
  }
}

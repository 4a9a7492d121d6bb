package co.raldevio.workspace

import org.json.JSONArray
import org.json.JSONObject

private class InvitePersonAction(
  private val person: Person,
  private val activity: CallActivity,
  private val ui: CallUi,
) : Function0<Unit> {
  override fun invoke() {
    // Sends people as a one-element array, and the notice uses the first name only.
    peopleSheetAct(
      activity,
      ui,
      "invite",
      JSONObject().put("people", JSONArray().put(person.id)),
      "Ringing ${person.name.substringBefore(' ')}…",
    )
  }
}

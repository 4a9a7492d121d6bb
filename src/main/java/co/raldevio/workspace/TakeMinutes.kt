package co.raldevio.workspace

import android.widget.Toast

class TakeMinutes(private val activity: CallActivity, private val ui: CallUi) :
  SuspendingAction {
  override suspend fun run() {
    // Minutes.start returns a message to show, or null to show the default notice.
    val res = Minutes.start(activity, ui.id)
    // A returned message replaces the default notice.
    val toast =
      res ?: "Taking minutes: everyone in the call can see it. They'll be in the chat after the call."
    Toast.makeText(activity, toast, Toast.LENGTH_LONG).show()
  }
}

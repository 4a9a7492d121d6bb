package co.raldevio.workspace

import android.widget.Toast

class TakeMinutes(private val activity: CallActivity, private val ui: CallUi) :
  suspend () -> Unit {
  override suspend fun invoke() {
    // Minutes.start returns a message to show, which replaces the default notice, or null.
    Toast.makeText(activity, Minutes.start(activity, ui.id)
      ?: "Taking minutes: everyone in the call can see it. They'll be in the chat after the call.", Toast.LENGTH_LONG).show()
  }
}

package co.raldevio.workspace

import android.content.Context

// Toggles the mute preference of the DM with a person and shows the resulting message, if any.
class ToggleMuteAction(private val uid: Int, private val ctx: Context) {
    suspend operator fun invoke() {
        // Without a DM there is nothing to toggle, so stop silently.
        val ch = Store.dmWith(uid) ?: return
        // A null message means no toast is shown.
        Store.togglePref("mute", ch)?.let { msg -> toast(ctx, msg) }
    }
}

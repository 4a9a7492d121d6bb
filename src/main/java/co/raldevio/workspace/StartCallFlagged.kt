package co.raldevio.workspace

import android.content.Context

/** Gets the DM channel with the person, closes the overlay and starts a call
 *  with the flag on. Does nothing when no channel comes back. */
internal suspend fun startCallFlagged(uid: Int, onDismiss: () -> Unit, ctx: Context, base: Person?) {
    val nid = Store.dmWith(uid) ?: return
    onDismiss()
    // Differs from startCallPlain only in the true flag.
    CallActivity.start(ctx, nid, true, base?.name ?: "")
}

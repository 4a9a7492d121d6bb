package co.raldevio.workspace

import android.content.Context

/** Gets the DM channel with the person, closes the overlay and starts a call
 *  with the flag off. Does nothing when no channel comes back. */
internal suspend fun startCallPlain(uid: Int, onDismiss: () -> Unit, ctx: Context, base: Person?) {
    val nid = Store.dmWith(uid) ?: return
    onDismiss()
    // A null person passes an empty string as the call name.
    CallActivity.start(ctx, nid, false, base?.name ?: "")
}

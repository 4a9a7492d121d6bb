/*
 * Flips the "pinned" preference for an id and toasts any returned message.
 */
package co.raldevio.workspace

import android.content.Context

suspend fun togglePinned(id: String, ctx: Context) {
    val msg = Store.togglePref("pinned", id)
    if (msg != null) toast(ctx, msg)
}

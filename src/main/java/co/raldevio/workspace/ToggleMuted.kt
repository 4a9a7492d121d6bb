/*
 * Flips the "mute" preference for an id and toasts any returned message.
 */
package co.raldevio.workspace

import android.content.Context

suspend fun toggleMuted(id: String, ctx: Context) {
    val msg = Store.togglePref("mute", id)
    if (msg != null) toast(ctx, msg)
}

/*
 * Flips the chat's pinned preference, toasting any non-null returned text.
 */
package co.raldevio.workspace

import android.content.Context

suspend fun toggleChatPin(ch: String, ctx: Context) {
    Store.togglePref("pinned", ch)?.also { toast(ctx, it) }
}

/*
 * Flips the chat's mute preference, toasting any non-null returned text.
 */
package co.raldevio.workspace

import android.content.Context

suspend fun toggleChatMute(ch: String, ctx: Context) {
    Store.togglePref("mute", ch)?.also { toast(ctx, it) }
}

package co.raldevio.workspace

import android.content.Context

// Stick a reaction, then toast the message Store returns, if any.
internal suspend fun reactAndToast(msg: Msg, emoji: String, ctx: Context) {
    val refused = Store.react(msg.id, emoji)
    // A null result means the reaction was accepted; nothing is shown.
    if (refused != null) ctx.toast(refused)
}

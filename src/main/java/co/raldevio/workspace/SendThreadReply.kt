package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

// Sends a reply in this thread; on error shows it and puts the text back.
internal suspend fun sendThreadReply(root: Msg, b: String, ctx: Context, text: MutableState<String>) {
    val err = Store.send(root.channel, b, thread = root.id)
    if (err != null) {
        toast(ctx, err)
        // On failure the unsent text goes back into the field so the reply can be retried.
        text.value = b
    }
}

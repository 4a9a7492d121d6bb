package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

class SendReplyTask(
    private val ch: String,
    private val body: String,
    private val rp: Msg?,
    private val ctx: Context,
    private val text: MutableState<String>,
) {
    suspend operator fun invoke() {
        // A null rp sends with no reply id. Notify is always true here.
        val s = Store.send(ch, body, rp?.id, notify = true)
        // On failure, show the error and put the unsent text back in the input.
        if (s != null) {
            toast(ctx, s)
            setChatText(text, body)
        }
    }
}

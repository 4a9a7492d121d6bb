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
        // A null rp sends with no reply id.
        val s = Store.send(ch, body, rp?.id)
        // On failure, show the error and put the unsent text back in the input.
        if (s != null) {
            toast(ctx, s)
            text.value = body
        }
    }
}

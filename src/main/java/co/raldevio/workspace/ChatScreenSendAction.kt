package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ChatScreenSendAction(private val ed: Msg?, private val body: String, private val ch: String, private val rp: Msg?, private val ctx: Context, private val text: MutableState<String>) {
    /** What happens when you hit send — edit the message you're editing, or post a new one. On failure the text is put back. */

suspend operator fun invoke() {
    // An edit takes precedence over a reply. Either call returns an error message, or null on
    // success.
    val err = if (ed != null) Store.edit(ed, body) else Store.send(ch, body, rp?.id)
    if (err != null) { toast(ctx, err); text.value = body }
}

}

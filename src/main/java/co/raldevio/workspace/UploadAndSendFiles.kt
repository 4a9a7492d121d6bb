/*
 * Prepares picked files on the IO dispatcher and sends them through ChatFiles.sendFiles with the
 * caption, reply target and silent flag.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun uploadAndSendFiles(
    cap: String,
    silent: Boolean,
    full: Boolean,
    uris: List<Uri>,
    ctx: Context,
    ch: String,
    reply: MutableState<Msg?>,
    text: MutableState<String>,
) {
    // Pictures are shrunk unless the full-size original was requested
    val ups = withContext(Dispatchers.IO) { uris.map { if (!full && isPicture(ctx, it)) smaller(ctx, it) else it to null } }
    // full is forwarded as well as used above, so sendFiles is told when pictures were left at
    // their original size.
    ChatFiles.sendFiles(ctx, ch, reply, text, ups, cap, silent, full)
}

/*
 * Forwards a batch of picked files and message options unchanged to Uploads.addNow.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri

private suspend fun addUploads(ctx: Context, ch: String, list: List<Pair<Uri, String?>>, caption: String, replyTo: String?, silent: Boolean, hd: Boolean) = Uploads.addNow(ctx, ch, list, caption, replyTo, silent, hd)

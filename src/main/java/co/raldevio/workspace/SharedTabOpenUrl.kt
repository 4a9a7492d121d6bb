/*
 * Returns a lambda that launches an ACTION_VIEW intent for u. Any exception thrown by
 * startActivity is discarded.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri

internal fun SharedTabOpenUrl(ctx: Context, u: String) =
    {
        try {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)))
        } catch (e: Exception) {
            // ignore
        }
    }

package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Starts the OAuth flow for the given calendar provider by opening its URL in the browser. */
suspend fun startCalendarOAuth(k: String, ctx: Context) {
    // Any failure, including a missing "url" field or no app to open it, ends in a toast.
    try {
        val o = Net.get("/api/calendar/oauth/$k/start")
        val url = o.getString("url")
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't start.")
    }
}

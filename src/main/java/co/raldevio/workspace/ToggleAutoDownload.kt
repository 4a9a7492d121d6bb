package co.raldevio.workspace

import android.content.Context

/** Flip the auto-download pref and toast the message it returns, if any. */
suspend fun toggleAutoDownload(autoDl: Boolean, context: Context) {
    // A null message means no toast is shown.
    val msg = Store.setPrefBool("auto", !autoDl) ?: return
    context.toast(msg)
}

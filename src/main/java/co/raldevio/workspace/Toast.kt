/*
 * Shows a short toast on the main thread, whichever thread calls it.
 */
package co.raldevio.workspace

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** A short toast, shown from any thread. */
fun toast(ctx: Context, text: String) {
    Handler(Looper.getMainLooper()).post { Toast.makeText(ctx.applicationContext, text, Toast.LENGTH_SHORT).show() }
}

/**
 * Both forms compile to a static toast(Context, String), so this one needs its own JVM name.
 */
@JvmName("toastIn")
fun Context.toast(text: String) = toast(this, text)

package co.raldevio.workspace

import android.content.Context

/** Lite (the native screens) or Pro (the web app), saved as prefs raldevio/mode the way WebActivity's RaldevioApp.setMode writes it. */
object Mode {
    /** "pro" unless set, as RaldevioApp.mode() reads it. */
    fun lite(ctx: Context) = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).getString("mode", "pro") == "lite"
    fun set(ctx: Context, lite: Boolean) =
        ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit().putString("mode", if (lite) "lite" else "pro").apply()
}

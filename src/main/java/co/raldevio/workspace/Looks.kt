package co.raldevio.workspace

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow

/** Theme mode (system, light, dark), saved in the app prefs. */
object Looks {
    // null until load() reads the saved theme
    val mode = MutableStateFlow<String?>(null)
    fun load(ctx: Context) {
        // Only the first call reads prefs, so a mode already set by next() is kept.
        if (mode.value == null)
            mode.value = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).getString("theme", "system")
    }
    fun next(ctx: Context) {
        // Cycles system, light, dark, then system. A null mode counts as system and moves to
        // light. Any unknown value resets to system.
        mode.value = mapOf("system" to "light", "light" to "dark", "dark" to "system")[mode.value ?: "system"] ?: "system"
        ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit().putString("theme", mode.value).apply()
    }
    /**
     * An unknown mode shows as System.
     */
    fun name() = mapOf("system" to "System", "light" to "Light", "dark" to "Dark")[mode.value ?: "system"] ?: "System"
}

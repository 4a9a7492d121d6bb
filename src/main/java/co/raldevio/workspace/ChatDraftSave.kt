package co.raldevio.workspace

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/** Saves the typed draft after a short delay; blank text clears the stored draft. */
suspend fun saveChatDraft(ctx: Context, ch: String, text: MutableState<String>) {
    // Cancelling during this wait skips the write, so only the latest text is saved.
    delay(600)
    val editor = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit()
    if (text.value.isBlank()) editor.remove("draft.$ch") else editor.putString("draft.$ch", text.value)
    editor.apply()
}

/** The draft saved for a chat, or "". */
fun loadChatDraft(ctx: Context, ch: String): String = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).getString("draft.$ch", "") ?: ""

/*
 * Requests a Telegram link from the server, opens it in another app, then polls the profile every
 * 3 seconds, up to 60 times (about three minutes), until telegram.linked is true, keeping waiting
 * true meanwhile.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.json.JSONObject

suspend fun connectTelegram(ctx: Context, waiting: MutableState<Boolean>, me: MutableState<JSONObject?>, log: MutableState<List<JSONObject>>) {
    try {
        val o = Net.post("/api/chat/telegram/link")
        val u = o.optString("url")
        // A missing url reads as blank text, so stop before launching anything.
        if (u.isBlank()) {
            toast(ctx, "Telegram isn't set up yet: ask the Owner.")
            return
        }
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(u)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        waiting.value = true
        // Poll the profile until Telegram reports the account as linked.
        repeat(60) {
            delay(3000)
            reload(me, log)
            if (me.value?.optJSONObject("telegram")?.optBoolean("linked") == true) {
                waiting.value = false
                toast(ctx, "Telegram connected")
                return
            }
        }
        // After 60 polls without a link, the flag is reset with no toast.
        waiting.value = false
    } catch (e: Exception) {
        waiting.value = false
        toast(ctx, e.message ?: "Couldn't connect Telegram.")
    }
}

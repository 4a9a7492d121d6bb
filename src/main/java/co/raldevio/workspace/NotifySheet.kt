/*
 * Shows a modal bottom sheet for notification settings. On first composition it fetches the
 * account record and the push log from the server into two remembered states, then renders a
 * Telegram section, one row per log entry and a footer. The disconnect action writes to the same
 * states through reload, so the sheet recomposes with the new data.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotifySheet(onDismiss: () -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val data by Store.data.collectAsState()
    val me = remember { mutableStateOf<JSONObject?>(null) }
    val log = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val busy = remember { mutableStateOf(false) }
    // Keying on Unit runs reload once each time the sheet enters composition.
    LaunchedEffect(Unit) { reload(me, log) }
    // This is null until reload fills me, or when the response has no "telegram" object.
    val tg = me.value?.optJSONObject("telegram")
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        LazyColumn(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)) {
            item {
                TelegramSection(look, tg, data, scope, ctx, me, log, busy)
            }
            items(log.value.size) { i -> NotifyItem(log.value, look)(this, i) }
            item { NotifyFooter() }
        }
    }
}

internal suspend fun reload(me: MutableState<JSONObject?>, log: MutableState<List<JSONObject>>) {
    // Each request is caught separately, so one failure does not stop the other fetch. A failed
    // fetch leaves that state unchanged.
    try { me.value = Net.get("/api/chat/me?full=1") } catch (e: Exception) {}
    try {
        // A response without a "log" array gives an empty list.
        log.value = (Net.get("/api/push/log").optJSONArray("log")
            ?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }) ?: emptyList()
    } catch (e: Exception) {}
}

internal suspend fun disconnectTelegram(ctx: Context, me: MutableState<JSONObject?>, log: MutableState<List<JSONObject>>) {
    try {
        Net.delete("/api/chat/telegram/link")
        // The data is reloaded only after the delete succeeds. If the delete throws, the state is
        // untouched and the exception message, or a fallback, is toasted.
        reload(me, log)
        toast(ctx, "Telegram disconnected")
    } catch (e: Exception) { toast(ctx, e.message ?: "Couldn't disconnect.") }
}

internal suspend fun setPrefAndToast(k: String, v: Boolean, ctx: Context) {
    // A non-null result is shown as a toast. Null produces no message.
    val err = Store.setPrefBool(k, v)
    if (err != null) toast(ctx, err)
}

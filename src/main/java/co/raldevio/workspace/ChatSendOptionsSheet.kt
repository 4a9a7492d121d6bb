/*
 * Adds two send options to the chat composer's bottom sheet: a silent immediate send and a
 * scheduled send. Each option first closes the sheet by setting sendOpts to false. The silent send
 * clears the composer and reply at once, then launches sendNow in the background. The scheduled
 * send chains a date picker into a time picker and posts the message with its instant. Only when
 * that post succeeds does it clear the composer and reload the schedule list.
 */
package co.raldevio.workspace

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.ZonedDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun ColumnScope.ChatSendOptionsSheet(
    scope: CoroutineScope,
    text: MutableState<String>,
    reply: MutableState<Msg?>,
    ch: String,
    ctx: Context,
    sched: MutableState<List<JSONObject>>,
    sendOpts: MutableState<Boolean>,
) {
    SheetItem(Icons.Filled.NotificationsOff, "Send without sound") {
        sendOpts.value = false
        val b = text.value.trim()
        val r = reply.value
        // Whitespace-only text sends nothing. The reply is captured in r before it is cleared, so
        // sendNow still receives it.
        if (b.length > 0) {
            text.value = ""
            reply.value = null
            scope.launch { sendNow(ch, b, r, ctx, text, silent = true) }
        }
    }
    SheetItem(Icons.Filled.Schedule, "Schedule message") {
        sendOpts.value = false
        val b = text.value.trim()
        if (b.length == 0) {
            toast(ctx, "Write the message first, then choose when to send it.")
            return@SheetItem
        }
        // Pickers start one hour from now, Addis Ababa time.
        val base = ZonedDateTime.now(ADDIS).plusHours(1)
        // The time picker opens only after a date is chosen, and it runs in 24-hour mode.
        DatePickerDialog(ctx, { _, y, m, d ->
            TimePickerDialog(
                ctx, { _, h, mi ->
                    val at = ZonedDateTime.of(y, m + 1, d, h, mi, 0, 0, ADDIS)
                    val msg = JSONObject()
                        .put("channel", ch)
                        .put("body", b)
                        .put("files", JSONArray())
                        .put("mentions", JSONArray())
                    // reply is read when the time is picked, not when the sheet item was tapped.
                    reply.value?.let { msg.put("replyTo", it.id) }
                    scope.launch {
                        try {
                            Net.post(
                                "/api/chat/scheduled",
                                JSONObject().put("message", msg).put("at", at.toInstant().toString())
                            )
                            // The draft is cleared only after the post succeeds, so a failed
                            // schedule keeps it in the composer.
                            text.value = ""
                            reply.value = null
                            toast(
                                ctx,
                                "Scheduled for " + timeOf(at.toInstant().toString()) + " " + clockOf(at.toInstant().toString())
                            )
                            loadSched(ch, sched)
                        } catch (e: Exception) {
                            toast(ctx, e.message ?: "Couldn't schedule it.")
                        }
                    }
                }, base.hour, base.minute, true
            ).show()
        }, base.year, base.monthValue - 1, base.dayOfMonth).show()
    }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

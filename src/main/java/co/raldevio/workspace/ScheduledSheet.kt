/*
 * Lists pending scheduled messages held as raw JSON objects in schedState, sorted by their
 * scheduled_for epoch value, each showing its body, a friendly time and two actions. Send now uses
 * a click handler built by SendScheduledNow, while Delete launches chatDeleteScheduled on the
 * given scope; both receive the item, schedState, the chat id and the context.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * "Scheduled messages" — bottom sheet listing this member's pending
 * scheduled messages.
 */
@Composable
fun ColumnScope.ScheduledSheet(
    look: Look,
    schedState: MutableState<List<JSONObject>>,
    scope: CoroutineScope,
    chatId: String,
    context: Context,
) {

    Text("Scheduled messages", color = look.ink, fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 20.dp))
    Text("Only you see these until they're sent.", color = look.muted,
        fontSize = 14.sp, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
    LazyColumn(Modifier.heightIn(max = 460.dp)) {
        // optLong yields 0 when scheduled_for is absent, so such items sort first; sortedBy builds
        // a new list on each recomposition and leaves the state untouched.
        val list = schedState.value.sortedBy { it.optLong("scheduled_for") }
        // Keys come from each item's id, so ids must be unique across the list, since the lazy
        // list rejects duplicate keys.
        items(list.size, key = { list[it].optString("id") }) { i ->
            val item = list[i]
            val text = item.optString("body")
            val at = item.optLong("scheduled_for")
            Column(Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp)) {
                Text(text, color = look.ink, fontSize = 16.sp,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(EpochTime.friendlyWhen(at),
                    color = look.accentC, fontSize = 13.sp)
                Row {
                    // SendScheduledNow is called during composition, and its return value serves
                    // as the click handler.
                    TextButton(SendScheduledNow(scope, chatId, item, context, schedState)) { Text("Send now") }
                    // The delete call runs in a coroutine on scope, so the click returns at once
                    // without waiting for it.
                    TextButton({ scope.launch { chatDeleteScheduled(item, context, chatId, schedState) } }) { Text("Delete") }
                }
            }
        }
    }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/*
 * Draws the fixed rows above and below the notification log in NotifySheet. TelegramSection reads
 * the loaded profile in me for the phone count and takes tg for the link status. Its buttons
 * launch sendPushTest, disconnectTelegram or connectTelegram in the given scope, passing me and
 * log along; connectTelegram also gets busy.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Top of NotifySheet: phones and the push test, Telegram link/unlink, then the log's title. */
@Composable
fun TelegramSection(
    look: Look, tg: JSONObject?, data: Data, scope: CoroutineScope, ctx: Context,
    me: MutableState<JSONObject?>, log: MutableState<List<JSONObject>>, busy: MutableState<Boolean>,
) {
    Text("Notifications and Telegram", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
    // Reads 0 before the profile loads and when the profile has no "phones" value.
    val phones = me.value?.optInt("phones") ?: 0
    // Only a count of exactly 1 drops the s: "1 phone", but "0 phones" and "2 phones".
    Text("This account gets notifications on $phones phone${if (phones == 1) "" else "s"}.", color = look.muted, fontSize = 14.sp, modifier = Modifier.padding(vertical = 6.dp))
    OutlinedButton(onClick = { scope.launch { sendPushTest(ctx, me, log) } }) { Text("Send a test notification") }
    Spacer(Modifier.height(14.dp))
    // Linked shows the account and Disconnect; otherwise Connect, whose label follows the wait.
    if (tg?.optBoolean("linked") == true) {
        // A blank username leaves just "Telegram: connected"; a username abc gives "Telegram:
        // connected as @abc".
        Text("Telegram: connected" + tg.optString("username").let { if (it.isBlank()) "" else " as @$it" }, color = look.ink, fontSize = 15.sp)
        OutlinedButton(onClick = { scope.launch { disconnectTelegram(ctx, me, log) } }) { Text("Disconnect Telegram") }
    } else {
        // Taps while busy is true launch nothing, so a connect that is already running is not
        // started twice.
        Button(onClick = { if (!busy.value) scope.launch { connectTelegram(ctx, busy, me, log) } }) { TelegramButtonLabel(busy) }
    }
    Text("Recent notifications", color = look.muted, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 14.dp))
}

/** End of NotifySheet: a hint, kept clear of the navigation bar. */
@Composable
fun NotifyFooter() {
    // The colour comes from LocalLook because this footer takes no look parameter.
    Text(
        "Nothing arriving? Check that notifications for this app are on in the phone's settings.",
        color = LocalLook.current.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp),
    )
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

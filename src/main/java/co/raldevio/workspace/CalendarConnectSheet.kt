package co.raldevio.workspace

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val providerNames = mapOf("google" to "Google", "microsoft" to "Microsoft", "apple" to "Apple iCloud")

/** The connected calendar accounts and the providers on offer (GET /api/calendar/accounts). */
suspend fun loadAccounts(accounts: MutableState<List<JSONObject>>, avail: MutableState<JSONObject?>, err: MutableState<String>) {
    try {
        val o = Net.get("/api/calendar/accounts")
        val a = o.optJSONArray("accounts") ?: JSONArray()
        accounts.value = (0 until a.length()).map { a.getJSONObject(it) }
        avail.value = o.optJSONObject("avail")
        err.value = ""
    } catch (e: Exception) {
        err.value = e.message ?: "Couldn't load the accounts."
    }
}

/**
 * Calendar accounts: each connected one with Disconnect; Google and Microsoft connect in the browser
 * (startCalendarOAuth), Apple iCloud with the Apple ID and an app-specific password. scope must outlive the sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConnectSheet(scope: CoroutineScope, onDismiss: () -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val accounts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val avail = remember { mutableStateOf<JSONObject?>(null) }
    val err = remember { mutableStateOf("") }
    val apple = remember { mutableStateOf(false) }
    val appleId = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { loadAccounts(accounts, avail, err) }

    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        Column(Modifier.padding(horizontal = 20.dp)) {
            Text("Calendar accounts", color = look.ink, fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Text("Meetings in a connected calendar count as busy.", color = look.muted, fontSize = 14.sp)
            if (err.value.isNotEmpty()) Text(err.value, color = orange, fontSize = 14.sp)
            accounts.value.forEach { a ->
                val k = a.optString("k")
                val name = providerNames[a.optString("provider")] ?: a.optString("provider")
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(name, color = look.ink, fontSize = 15.sp)
                        Text(a.optString("email"), color = look.muted, fontSize = 13.sp)
                    }
                    TextButton(onClick = { scope.launch { disconnectAccount(k, ctx, name, accounts, avail, err) } }) { Text("Disconnect") }
                }
            }
            // Providers the server offers that aren't connected yet.
            val have = accounts.value.map { it.optString("provider") }.toSet()
            listOf("google", "microsoft").filter { avail.value?.optBoolean(it) == true && it !in have }.forEach { k ->
                OutlinedButton(onClick = { scope.launch { startCalendarOAuth(k, ctx) } }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(10.dp)) { Text("Connect ${providerNames[k]}") }
            }
            if (avail.value?.optBoolean("apple") == true && "apple" !in have) {
                if (!apple.value) OutlinedButton(onClick = { apple.value = true }, Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(10.dp)) { Text("Connect Apple iCloud") }
                else {
                    OutlinedTextField(appleId.value, { appleId.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("Apple ID") }, singleLine = true)
                    OutlinedTextField(pw.value, { pw.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp),
                        label = { Text("App-specific password") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                    Button(
                        onClick = { busy.value = true; scope.launch { connectAppleAccount(ctx, appleId, pw, apple, accounts, avail, err, busy) } },
                        enabled = !busy.value, modifier = Modifier.padding(top = 8.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = orange), shape = RoundedCornerShape(10.dp),
                    ) { ConnectLabel(busy) }
                }
            }
            Spacer(Modifier.navigationBarsPadding().height(16.dp))
        }
    }
}

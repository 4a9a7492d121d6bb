/*
 * Posts the trimmed Apple ID and password to the server; on success it clears the password, sets
 * the Apple flag false, shows a toast and refreshes the account data, while any exception becomes
 * a toast with its message.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Connects an Apple iCloud calendar account, then reloads the connect sheet's data. */
suspend fun connectAppleAccount(
    ctx: Context,
    appleIdState: MutableState<String>,
    pwState: MutableState<String>,
    appleState: MutableState<Boolean>,
    accountsState: MutableState<List<JSONObject>>,
    availState: MutableState<JSONObject?>,
    errState: MutableState<String>,
    busyState: MutableState<Boolean>
) {

    try {
        val body = JSONObject()
            .put("appleId", appleIdState.value.trim())
            .put("password", pwState.value.trim())
        Net.post("/api/calendar/apple", body)
        // Clearing happens only after the post succeeds, so a failed attempt keeps the password.
        pwState.value = ""
        appleState.value = false
        toast(ctx, "Apple iCloud connected.")
        loadAccounts(accountsState, availState, errState)
    } catch (e: Exception) {
        toast(ctx, e.message ?: "Couldn't connect.")
    } finally {
        // Runs on success and failure alike, so busy always ends false.
        busyState.value = false
    }
}

/*
 * Deletes calendar account k on the server, shows a toast and then reloads the account list; any
 * exception is caught and shown as a toast instead.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun disconnectAccount(k: String, ctx: Context, name: String, accounts: MutableState<List<JSONObject>>, avail: MutableState<JSONObject?>, err: MutableState<String>) {
  try {
    Net.delete("/api/calendar/accounts/" + k)
    toast(ctx = ctx, text = "$name disconnected.")
    loadAccounts(accounts = accounts, avail = avail, err = err)
  } catch (e: Exception) {
    toast(ctx = ctx, text = e.message ?: "Couldn't disconnect.")
  }
}

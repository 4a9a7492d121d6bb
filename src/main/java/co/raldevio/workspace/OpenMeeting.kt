/*
 * Fetches the calendar event a message points to and opens it, or shows a toast when that fails.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun openMeeting(m: Msg, ctx: Context, open: MutableState<Ev?>) {
    try { val o = Net.get("/api/calendar/events/${m.raw.optString("meeting")}"); open.value = Cal.ev(o.getJSONObject("event")) }
    catch (e: Exception) { toast(ctx, e.message ?: "Couldn't open the meeting.") }
}

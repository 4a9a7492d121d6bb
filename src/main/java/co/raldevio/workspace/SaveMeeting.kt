/*
 * Sends the meeting editor's fields to the calendar API, creating a new event or updating an
 * existing one, then reports the outcome by toast. On success onSaved receives the start time; on
 * failure only the error message is shown.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun saveMeeting(
    st: ZonedDateTime,
    en: ZonedDateTime,
    e: Ev?,
    ctx: Context,
    onSaved: (ZonedDateTime) -> Unit,
    title: MutableState<String>,
    allDay: MutableState<Boolean>,
    attendees: MutableState<Set<Int>>,
    where: MutableState<String>,
    link: MutableState<String>,
    notes: MutableState<String>,
    saving: MutableState<Boolean>
) {
    val body = JSONObject()
        .put("title", title.value.trim())
        .put("start", st.toInstant().toString())
        .put("end", en.toInstant().toString())
        .put("allDay", allDay.value)
        .put("attendees", JSONArray(attendees.value.toList()))
        .put("location", where.value.trim())
        .put("link", link.value.trim())
        .put("notes", notes.value.trim())
    try {
        // New events are created, existing ones updated in place.
        if (e == null) Net.post("/api/calendar/events", body)
        else Net.put("/api/calendar/events/${e.id}", body)
        val invited = attendees.value.isNotEmpty()
        toast(ctx, if (invited) (if (e != null) "Saved. Everyone invited was told." else "Booked. Invitations are on their way.") else "Booked")
        onSaved(st)
    } catch (ex: Exception) {
        toast(ctx, ex.message ?: "Couldn't save.")
    }
    // The saving flag is cleared after both the success path and the caught-failure path.
    saving.value = false
}

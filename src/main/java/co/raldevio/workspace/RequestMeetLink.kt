/*
 * Asks the server for a Meet link for the meeting being edited and writes the returned link into
 * the shared link state; any failure becomes a toast instead.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import org.json.JSONObject

internal suspend fun requestMeetLink(
    context: Context,
    day: MutableState<LocalDate>,
    startTime: MutableState<LocalTime>,
    title: MutableState<String>,
    endTime: MutableState<LocalTime>,
    link: MutableState<String>
) {
    try {
        // The start is read in the ADDIS zone and sent as a UTC instant.
        val s = day.value.atTime(startTime.value).atZone(ADDIS)
        val body = JSONObject()
            .put("title", title.value.ifBlank { "Meeting" })
            .put("start", s.toInstant().toString())
            .put("minutes", maxOf(15, ChronoUnit.MINUTES.between(startTime.value, endTime.value).toInt()))
        val r = Net.post("/api/chat/meet", body)
        link.value = r.optString("link")
    } catch (e: Exception) {
        toast(context, e.message ?: "Couldn't make a Meet link.")
    }
}

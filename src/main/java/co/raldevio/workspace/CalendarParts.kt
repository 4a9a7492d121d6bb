package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/** What the calendar screen shows: the upcoming list, one week of days, or the days drilled into. */
enum class CalendarView { LIST, WEEK, DAY }

/** One week, Monday first. */
data class CalendarWeek(val start: LocalDate) {
    val days: List<LocalDate> get() = (0L..6L).map { start.plusDays(it) }
    companion object { fun of(day: LocalDate) = CalendarWeek(day.with(DayOfWeek.MONDAY)) }
}

/** A day and a time on it; a pair of them is the span picked for a new meeting. */
data class CalendarSlot(val day: LocalDate, val time: LocalTime)

/** RSVP status → label. */
val rsvpLabels = mapOf("yes" to "Going", "maybe" to "Maybe", "no" to "Not going", "pending" to "No answer yet")

private val dayFmt = DateTimeFormatter.ofPattern("EEE d MMM", Locale.US)
private val clockFmt = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

/** "Mon 3 Mar · 10:00 AM – 11:00 AM", "Mon 3 Mar · all day", or both days when it spans several. */
fun whenText(e: Ev): String {
    // An end at midnight belongs to the day before.
    val last = if (e.end.toLocalTime() == LocalTime.MIDNIGHT && e.end.toLocalDate() > e.start.toLocalDate()) e.end.toLocalDate().minusDays(1) else e.end.toLocalDate()
    val oneDay = last == e.start.toLocalDate()
    return when {
        e.allDay && oneDay -> e.start.format(dayFmt) + " · all day"
        e.allDay -> e.start.format(dayFmt) + " – " + last.format(dayFmt) + " · all day"
        oneDay -> e.start.format(dayFmt) + " · " + e.start.format(clockFmt) + " – " + e.end.format(clockFmt)
        else -> e.start.format(dayFmt) + " " + e.start.format(clockFmt) + " – " + e.end.format(dayFmt) + " " + e.end.format(clockFmt)
    }
}

/** One upcoming event: its day and time, title and place; "Now" while it runs. */
@Composable
fun CalRow(ev: Ev, now: ZonedDateTime, onOpen: (Ev) -> Unit) {
    val look = LocalLook.current
    val today = now.toLocalDate()
    val day = ev.start.toLocalDate()
    val label = when {
        ev.start <= now && ev.end > now -> "Now"
        day == today -> "Today"
        day == today.plusDays(1) -> "Tomorrow"
        else -> ev.start.format(dayFmt)
    }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp))
            .background(look.card).clickable { onOpen(ev) }.padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.width(96.dp)) {
            Text(label, color = if (label == "Now" || label == "Today") orange else look.ink, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(if (ev.allDay) "All day" else ev.start.format(clockFmt), color = look.muted, fontSize = 13.sp)
        }
        Column(Modifier.weight(1f)) {
            Text(ev.title, color = look.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (ev.location.isNotBlank()) Text(ev.location, color = look.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (!ev.mine && ev.you == "pending") Text("Not answered", color = orange, fontSize = 12.sp)
        }
    }
}

/**
 * A tap on an event: ends a search and any span picked for a new meeting, remembers the event as the
 * focused one, then opens it.
 */
internal fun openEvent(
    context: Context, scope: CoroutineScope, viewMode: MutableState<CalendarView>, drillDays: MutableState<Set<String>>,
    shownWeek: MutableState<CalendarWeek?>, searchOpen: MutableState<Boolean>, newSpan: MutableState<Pair<CalendarSlot, CalendarSlot>?>,
    dragSelected: MutableState<Set<String>?>, ev: Ev, onOpen: (Ev) -> Unit, sheetEvent: MutableState<Ev?>,
    expandedChips: MutableState<Set<String>>, focusedEventId: MutableState<String?>, lastNonDay: MutableState<CalendarView?>,
) {
    searchOpen.value = false
    newSpan.value = null
    dragSelected.value = null
    focusedEventId.value = ev.id
    onOpen(ev)
}

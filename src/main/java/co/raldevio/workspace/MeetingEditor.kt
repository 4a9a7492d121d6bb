/*
 * A full-screen form that creates or edits one meeting. Each field lives in remembered state,
 * seeded from e, else from slots, else from fixed defaults. An effect reloads the attendees' busy
 * times whenever the day or the attendee set changes, and the people rows read those times
 * together with names from Store.data. Save turns the day, times and all-day switch into two
 * ZonedDateTime values in ADDIS and launches saveMeeting in the caller's scope with the field
 * holders. The Meet link button likewise launches requestMeetLink.
 */
package co.raldevio.workspace

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Books a meeting (e == null, over the picked span) or edits e: title, day and times or all day, people
 * with their busy times that day (Cal.busy), place, a Meet link, notes. Saving calls saveMeeting.
 */
@Composable
fun MeetingEditor(e: Ev?, slots: Pair<CalendarSlot, CalendarSlot>?, scope: CoroutineScope, onClose: () -> Unit, onSaved: (ZonedDateTime) -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    // Collected as state, so the attendee names and the search results redraw when the store's
    // data changes.
    val d = Store.data.collectAsState()
    // remember has no keys, so these values are read from e only on first composition. A different
    // e passed later does not reset the fields.
    val title = remember { mutableStateOf(e?.title ?: "") }
    val allDay = remember { mutableStateOf(e?.allDay ?: false) }
    // A set, so adding the same person twice keeps one entry.
    val attendees = remember { mutableStateOf(e?.attendees?.toSet() ?: emptySet()) }
    val where = remember { mutableStateOf(e?.location ?: "") }
    val link = remember { mutableStateOf(e?.link ?: "") }
    val notes = remember { mutableStateOf(e?.notes ?: "") }
    val saving = remember { mutableStateOf(false) }
    // The day comes from e's start if there is one, else from the first slot's day, else from
    // today in ADDIS.
    val day = remember { mutableStateOf(e?.start?.toLocalDate() ?: slots?.first?.day ?: LocalDate.now(ADDIS)) }
    // The start defaults to 9:00 and the end to 10:00 when neither e nor slots gives one. The end
    // time is taken from the second slot.
    val startTime = remember { mutableStateOf(e?.start?.toLocalTime() ?: slots?.first?.time ?: LocalTime.of(9, 0)) }
    val endTime = remember { mutableStateOf(e?.end?.toLocalTime() ?: slots?.second?.time ?: LocalTime.of(10, 0)) }
    val find = remember { mutableStateOf("") }
    // Maps a person id to that person's busy spans on the chosen day.
    val busy = remember { mutableStateOf<Map<Int, List<Pair<ZonedDateTime, ZonedDateTime>>>>(emptyMap()) }
    // Gives 12-hour times with AM/PM, for example 14:05 shows as "2:05 PM".
    val clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US)

    // The system back gesture closes the editor the same way as the arrow button.
    BackHandler(onBack = onClose)
    // The people's busy times on the chosen day; a failure just leaves them out.
    LaunchedEffect(day.value, attendees.value) {
        // Keyed on both day and attendees, so changing either one cancels the running load and
        // starts a new one.
        busy.value = try { Cal.busy(day.value, attendees.value) } catch (_: Exception) { emptyMap() }
    }

    Column(Modifier.fillMaxSize().background(look.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = look.ink) }
            // The weighted title takes the free width and pushes Save to the end of the bar.
            Text(if (e == null) "New meeting" else "Edit meeting", Modifier.weight(1f), color = look.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // saving is set true before the launch, so the button turns disabled and reads
            // "Saving…" on the next frame. That blocks a second tap. Save also stays disabled
            // while the title is blank.
            Button(
                onClick = {
                    saving.value = true
                    // All day runs from the day's midnight to the next one.
                    val st = if (allDay.value) day.value.atStartOfDay(ADDIS) else day.value.atTime(startTime.value).atZone(ADDIS)
                    val en = if (allDay.value) day.value.plusDays(1L).atStartOfDay(ADDIS) else day.value.atTime(endTime.value).atZone(ADDIS)
                    scope.launch { saveMeeting(st, en, e, ctx, onSaved, title, allDay, attendees, where, link, notes, saving) }
                },
                enabled = !saving.value && title.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = orange),
                shape = RoundedCornerShape(10.dp),
                modifier = Modifier.padding(end = 8.dp),
            ) { Text(if (saving.value) "Saving…" else "Save") }
        }
        // Weighted so the scrolling body fills the space under the top bar. The scroll is applied
        // before the padding, so the padding scrolls with the content.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            OutlinedTextField(title.value, { title.value = it }, Modifier.fillMaxWidth(), label = { Text("Title") }, singleLine = true)
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // DatePickerDialog months are zero-based.
                TextButton(onClick = {
                    DatePickerDialog(ctx, { _, y, m, dd -> day.value = LocalDate.of(y, m + 1, dd) },
                        day.value.year, day.value.monthValue - 1, day.value.dayOfMonth).show()
                }) { Text(day.value.format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.US)), color = look.ink) }
                // The weighted label pushes the switch to the row's end.
                Text("All day", Modifier.weight(1f), color = look.muted, fontSize = 14.sp)
                // Turning all day on only hides the time row. startTime and endTime keep their
                // values and come back when it is turned off.
                Switch(allDay.value, { allDay.value = it })
            }
            if (!allDay.value) Row(verticalAlignment = Alignment.CenterVertically) {
                // false asks for a 12-hour picker, matching the clock format. Picking 14 and 30
                // stores 14:30, which shows as "2:30 PM".
                TextButton(onClick = {
                    TimePickerDialog(ctx, { _, h, mi -> startTime.value = LocalTime.of(h, mi) }, startTime.value.hour, startTime.value.minute, false).show()
                }) { Text(startTime.value.format(clock), color = look.ink) }
                Text("–", color = look.muted)
                TextButton(onClick = {
                    TimePickerDialog(ctx, { _, h, mi -> endTime.value = LocalTime.of(h, mi) }, endTime.value.hour, endTime.value.minute, false).show()
                }) { Text(endTime.value.format(clock), color = look.ink) }
            }

            Text("People", color = look.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
            // One row per attendee id, shown with that person's busy spans.
            attendees.value.forEach { id ->
                val p = d.value.people[id]
                // A person with no entry in busy gets an empty list, which shows as "Free that
                // day".
                val b = busy.value[id].orEmpty()
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An id missing from people still gets a row, using a placeholder Person named
                    // "Someone".
                    PersonAvatar(p ?: Person(id, "Someone", "", ""), 34)
                    Column(Modifier.weight(1f).padding(start = 10.dp)) {
                        Text(p?.name ?: "Someone", color = look.ink, fontSize = 15.sp)
                        // A single span from 9:00 to 10:00 reads "Busy 9:00 AM–10:00 AM" and is
                        // coloured orange.
                        Text(if (b.isEmpty()) "Free that day" else "Busy " + b.joinToString(", ") { (s, en) -> s.format(clock) + "–" + en.format(clock) },
                            color = if (b.isEmpty()) look.muted else orange, fontSize = 12.sp)
                    }
                    // Removing an id changes attendees, which restarts the busy-times effect.
                    IconButton(onClick = { attendees.value = attendees.value - id }) { MeetingEditorRemoveIcon(look)() }
                }
            }
            OutlinedTextField(find.value, { find.value = it }, Modifier.fillMaxWidth(), label = { Text("Add people") }, singleLine = true)
            // Up to six matches by name, leaving out me and those already in.
            val q = find.value.trim()
            // A query that is empty or only spaces shows no matches. Sorting comes before take, so
            // the list shows the first six by name. A tap adds the person and clears the query,
            // which hides the list.
            if (q.isNotEmpty()) d.value.people.values
                .filter { it.id != d.value.me?.id && it.id !in attendees.value && it.name.contains(q, ignoreCase = true) }
                .sortedBy { it.name }.take(6).forEach { p ->
                    Row(Modifier.fillMaxWidth().clickable { attendees.value = attendees.value + p.id; find.value = "" }.padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        PersonAvatar(p, 30)
                        Text(p.name, Modifier.padding(start = 10.dp), color = look.ink, fontSize = 15.sp)
                    }
                }

            OutlinedTextField(where.value, { where.value = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text("Where") }, singleLine = true)
            // The weighted link field takes the width the Meet link button leaves, with 8 dp
            // between them.
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(link.value, { link.value = it }, Modifier.weight(1f), label = { Text("Link") }, singleLine = true)
                // The day, time, title and link holders are passed as they are. requestMeetLink
                // runs in the caller's scope, not during composition.
                OutlinedButton(onClick = { scope.launch { requestMeetLink(ctx, day, startTime, title, endTime, link) } },
                    shape = RoundedCornerShape(10.dp)) { Text("Meet link") }
            }
            // Navigation-bar padding on the last field lets it scroll clear of the navigation bar.
            OutlinedTextField(notes.value, { notes.value = it }, Modifier.fillMaxWidth().padding(top = 8.dp).navigationBarsPadding(), label = { Text("Notes") }, minLines = 3)
        }
    }
}

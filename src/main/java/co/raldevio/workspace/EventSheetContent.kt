/*
 * Renders the details of one event inside a column: the title, time, optional location, link and
 * notes, then a guest list with each person's RSVP status, then controls that depend on who is
 * viewing, and finally a button for the event's .ics file. Person details are read from
 * dState.value during composition, so names and avatars follow the current people map. Guests'
 * answers run answerEvent in the supplied coroutine scope. For the organiser, Cancel only sets the
 * shared cancelling flag and Edit calls onEdit, so the caller does the actual work.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The body of a tapped event: title/when, the Person-aware guest list,
 * RSVP buttons, and organiser controls (Cancel / Edit).
 */
@Composable
fun ColumnScope.EventSheetContent(
    e: Ev, look: Look, ctx: Context, dState: State<Data>,
    scope: CoroutineScope, onDismiss: () -> Unit, onEdit: () -> Unit,
    cancelling: MutableState<Boolean>,
) {
    // Padding plus verticalScroll keeps long notes or guest lists scrollable inside the sheet
    // instead of being clipped.
    Column(
        Modifier
            .padding(horizontal = 20.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        // A cancelled event gets " · cancelled" appended and a strike-through, but it is still
        // shown.
        Text(
            e.title + if (e.cancelled) " · cancelled" else "",
            color = look.ink, fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            textDecoration = if (e.cancelled) TextDecoration.LineThrough else null,
        )
        Text(whenText(e), color = look.muted, fontSize = 15.sp)
        // isNotBlank hides the location row for empty or whitespace-only values. The same test
        // gates the link and notes below.
        if (e.location.isNotBlank()) {
            Text("📍 ${e.location}", color = look.ink, fontSize = 15.sp,
                modifier = Modifier.padding(top = 10.dp))
        }
        if (e.link.isNotBlank()) {
            // If starting the activity throws, for example because no installed app can handle the
            // link, the exception is caught and ignored, so the tap does nothing rather than
            // crashing.
            Button(
                onClick = {
                    try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(e.link))) } catch (_: Exception) {}
                },
                modifier = Modifier.padding(top = 10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = orange),
                shape = RoundedCornerShape(10.dp),
            ) { Text("🔗 Open link / Join") }
        }
        if (e.notes.isNotBlank()) {
            Text(e.notes, color = look.ink, fontSize = 15.sp,
                modifier = Modifier.padding(top = 10.dp))
        }

        Text("People", color = look.ink, fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 16.dp, bottom = 4.dp))
        // The organiser is placed first and filtered out of the attendees so they appear only
        // once. For example, organizer "a" with attendees ["b", "a", "c"] gives ["a", "b", "c"].
        val guests = listOf(e.organizer) + e.attendees.filter { it != e.organizer }
        guests.forEach { g ->
            val r = if (g == e.organizer) "yes" else (e.rsvp[g] ?: "pending")
            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // An id with no entry in people gets a placeholder Person built from the id and
                // "Someone", so unknown guests still get an avatar.
                PersonAvatar(dState.value.people[g] ?: Person(g, "Someone", "", ""), 34)
                Text(((dState.value.people[g]?.name) ?: "Someone") +
                        if (g == e.organizer) " · organiser" else "",
                    color = look.ink, fontSize = 15.sp,
                    modifier = Modifier.weight(1f).padding(start = 10.dp))
                // A status with no rsvpLabels entry shows an empty label. Yes is green, no is red, and
                // anything else uses the muted colour.
                Text(if (g == e.organizer) "Going" else rsvpLabels[r] ?: "",
                    color = when (r) { "yes" -> Color(0xFF15803D); "no" -> Color(0xFFB42318); else -> look.muted },
                    fontSize = 13.sp)
            }
        }

        // The RSVP row appears only for someone other than the organiser on an event that is not
        // cancelled. The answer matching e.you gets the filled button and the others are outlined.
        if (!e.mine && !e.cancelled) {
            Row(Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("Going?", color = look.muted, fontSize = 14.sp)
                // Every button calls answerEvent, including the one already chosen, so tapping the
                // current answer sends it again.
                listOf("yes" to "Yes", "maybe" to "Maybe", "no" to "No").forEach { (v, lab) ->
                    if (e.you == v) Button(onClick = { scope.launch { answerEvent(e, v, ctx, onDismiss) } },
                        colors = ButtonDefaults.buttonColors(containerColor = orange),
                        shape = RoundedCornerShape(10.dp)) { Text(lab) }
                    else OutlinedButton(onClick = { scope.launch { answerEvent(e, v, ctx, onDismiss) } },
                        shape = RoundedCornerShape(10.dp)) { Text(lab) }
                }
            }
        }
        // Organiser controls are hidden once the event is cancelled.
        if (e.mine && !e.cancelled) {
            Row(Modifier.padding(top = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { cancelling.value = true },
                    shape = RoundedCornerShape(10.dp)) { Text("Cancel") }
                Button(onClick = onEdit,
                    colors = ButtonDefaults.buttonColors(containerColor = orange),
                    shape = RoundedCornerShape(10.dp)) { Text("Edit") }
            }
        }
        // Opens the event's .ics file in WebActivity.
        TextButton(
            onClick = {
                ctx.startActivity(Intent(ctx, WebActivity::class.java).setAction(Intent.ACTION_VIEW)
                    .setData(Uri.parse("${Net.BASE}/api/calendar/events/${e.id}.ics")))
            },
            modifier = Modifier.padding(top = 6.dp)) { Text("Add to calendar file (.ics)") }
        // navigationBarsPadding plus 16dp keeps the last button clear of the system navigation
        // bar.
        Spacer(Modifier.navigationBarsPadding().height(16.dp))
    }
}

package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/** Bottom sheet offering quick reminder times for a message, plus a custom date and time. */
@Composable
internal fun ColumnScope.RemindLaterSheet(
  look: Look,
  ctx: Context,
  msg: Msg,
  name: String,
  laterForState: MutableState<Pair<Msg, String>?>,
) {
  Text("Remind me about this message", modifier = Modifier.padding(horizontal = 20.dp, vertical = 0.dp), color = look.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
  // Each quick option is measured from the moment it is tapped, in ADDIS.
  // "Tomorrow" is the next calendar day in ADDIS, e.g. tapped at 23:50 it is 9h10m away.
  val quick = listOf<Pair<String, (ZonedDateTime) -> ZonedDateTime>>(
    "In 20 minutes" to { now -> now.plusMinutes(20) },
    "In 1 hour" to { now -> now.plusHours(1) },
    "In 3 hours" to { now -> now.plusHours(3) },
    "Tomorrow at 9:00 AM" to { now -> now.toLocalDate().plusDays(1).atTime(9, 0).atZone(ADDIS) },
  )
  quick.forEach { (lbl, at) ->
    SheetItem(Icons.Filled.Alarm, lbl) {
      setReminder(ctx, msg, name, laterForState, at(ZonedDateTime.now(ADDIS)))
    }
  }
  SheetItem(Icons.Filled.Event, "Pick a date and time\u2026") {
    // Checked against a fresh now, since picking can take a while; a time equal to now is refused
    // too.
    pickWhen(ctx) { t ->
      if (t.isAfter(ZonedDateTime.now(ADDIS)))
        setReminder(ctx, msg, name, laterForState, t)
      else toast(ctx, "Choose a time still to come.")
    }
  }
  Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/** Schedules the reminder, closes the sheet and confirms the time to the user. */
private fun setReminder(
  context: Context,
  msg: Msg,
  s: String,
  state: MutableState<Pair<Msg, String>?>,
  time: ZonedDateTime,
) {
  Reminders.add(context, msg, s, time)
  // Clearing laterForState closes the sheet.
  state.value = null
  // Shown in the time's own zone, and the zone is not named.
  toast(context, "I'll remind you ${
    time.format(DateTimeFormatter.ofPattern("EEE d MMM, h:mm a"))
  }")
}

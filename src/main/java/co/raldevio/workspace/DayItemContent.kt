/*
 * Renders one row of a lazy list as a day card: a date heading, then every uncancelled meeting
 * that overlaps that date, ordered by start, or a placeholder when none match. The caller keeps
 * one instance and calls it with a list index, which picks the date from items. The full events
 * list is filtered again for each row. A tap on the card passes its date to onDay, and a tap on a
 * meeting row passes that event to onOpen.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.format.DateTimeFormatter

class DayItemContent(
    private val items: List<LocalDate>,
    private val events: List<Ev>,
    private val look: Look,
    private val onDay: (LocalDate) -> Unit,
    private val today: LocalDate,
    private val onOpen: (Ev) -> Unit
) {
    /**
     * Being an operator, an instance can be called like a function with the scope and the row
     * index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val date: LocalDate = items[index]
        // Events covering this day; one ending exactly at midnight counts only for its start day
        val list: List<Ev> = events.filter {
            // For example, Mon 09:00 to Wed 00:00 appears on Mon and Tue only, while Tue 00:00 to
            // Tue 00:00 still shows on Tue. The stable sort keeps events with equal starts in
            // their input order.
            !(it.cancelled || ((it.start.toLocalDate() > date) || (it.end.toLocalDate() < date)) || (it.end.toLocalDate() == date) && (it.end.toLocalTime() == LocalTime.MIDNIGHT) && (it.start.toLocalDate() != date))
        }.sortedWith(EventStartComparator())
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(12.dp)).background(look.card).clickable(onClick = { onDay(date) }).padding(10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With the default locale this gives text such as "Tuesday 4 Mar", plus the suffix
            // only when the date equals today.
            val dateText: String = date.format(DateTimeFormatter.ofPattern("EEEE d MMM")) + (if (date == today) " · Today" else "")
            Text(
                text = dateText,
                color = (if (date == today) orange else look.ink),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold
            )
            if (list.isEmpty()) {
                Text(
                    text = "No meetings",
                    color = look.muted,
                    fontSize = 13.sp
                )
            }

            list.forEach { ev: Ev ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp).clip(RoundedCornerShape(8.dp)).background(look.quote).clickable(onClick = { onOpen(ev) }).padding(horizontal = 8.dp, vertical = 6.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // A 12-hour start such as 14:05 becomes "2:05 PM", and the fixed 70dp width
                    // lines up the titles.
                    Text(
                        text = ev.start.format(DateTimeFormatter.ofPattern("h:mm a")),
                        modifier = Modifier.width(70.dp),
                        color = look.muted,
                        fontSize = 13.sp
                    )
                    Text(
                        text = ev.title,
                        color = look.ink,
                        fontSize = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }

            }

        }

    }
}

/*
 * Renders the reminders sheet: a title, then either an empty-state hint or one row per stored
 * reminder, then a spacer that clears the navigation bar. Reminders come from Reminders.all(ctx)
 * as records read through optLong and optString, sorted by their "at" time. Tapping a row hides
 * the sheet through showReminders and passes the record's "ch" value to onOpen. The close button
 * removes the record by "id" and reloads the list from Reminders.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.format.DateTimeFormatter

/** Reminders sheet content, called in the sheet's column as `RemindersSheetContent(...)(this)`. */
internal class RemindersSheetContent(
    private val look: Look,
    private val ctx: Context,
    private val onOpen: (String) -> Unit,
    private val showReminders: MutableState<Boolean>,
) {
    @Composable operator fun invoke(sheet: ColumnScope) {
        // remember keeps the sorted list across recompositions. It is loaded once, when this
        // content enters composition. After that, only the close button replaces it, so reminders
        // stored elsewhere while the sheet is open do not show up.
        val items = remember {
            mutableStateOf(
                Reminders.all(ctx).sortedBy { it.optLong("at") }
            )
        }
        Text(
            "Reminders", color = look.ink,
            fontWeight = FontWeight.Bold, fontSize = 19.sp,
            modifier = Modifier.padding(horizontal = 20.dp)
        )
        // When the list is empty, only the hint appears, because the loop below draws no rows.
        if (items.value.isEmpty()) {
            Text(
                "None. Hold a message → Remind me later.",
                color = look.muted,
                modifier = Modifier.padding(20.dp)
            )
        }
        for (r in items.value) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The sheet is hidden first, and then onOpen receives the reminder's "ch"
                        // value. Both happen in the same click.
                        showReminders.value = false; onOpen(
                            r.optString("ch")
                        )
                    }
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // The "at" value is treated as epoch milliseconds, shown in the ADDIS zone as
                    // weekday, day, short month and 12-hour time, followed by the "chat" value.
                    Text(
                        Instant.ofEpochMilli(r.optLong("at"))
                            .atZone(ADDIS)
                            .format(
                                DateTimeFormatter.ofPattern("EEE d MMM, h:mm a")
                            ) + " · " + r.optString("chat"),
                        color = orange,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Only the sender's first word is kept. For example, "x y" becomes "x", and a
                    // name with no space is kept whole, because substringBefore returns the full
                    // string. The two-line limit clips long texts.
                    Text(
                        r.optString("by")
                            .substringBefore(' ') + ": " + r.optString("text"),
                        color = look.ink, fontSize = 15.sp, maxLines = 2
                    )
                }
                // After removing by "id", the whole list is reloaded and re-sorted from Reminders,
                // so the rows match what is stored. Assigning items.value triggers recomposition.
                IconButton(onClick = {
                    Reminders.remove(
                        ctx, r.optString("id")
                    ); items.value =
                        Reminders.all(ctx).sortedBy { it.optLong("at") }
                }) {
                    Icon(
                        Icons.Filled.Close, "Done", tint = look.muted,
                        modifier = Modifier.size(18.dp)
                    )
                }
            }
        }
        // The navigation-bar padding keeps the end of the list above the system bar, with 12dp
        // extra.
        Spacer(
            Modifier
                .navigationBarsPadding()
                .height(12.dp)
        )
    }
}

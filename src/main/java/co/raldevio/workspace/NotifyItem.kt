/*
 * Draws one notification log entry as a rounded card whose title and time share a top row, with a
 * colored result line below it. Each entry in items is read as a JSONObject and its fields are
 * taken with optString, so a missing key shows as empty text.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** One row of the notification log: title, time, and the delivery result with its reason. */
internal class NotifyItem(private val items: List<Any>, private val look: Look) {

    /**
     * Renders the entry at index, which must be in range of items, and the item there must be a
     * JSONObject or the cast throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index] as JSONObject
        val result = entry.optString("result")
        // Only a result beginning with "sent" counts as delivered, so "sent" and "sent twice" turn
        // green while "failed" or an empty result turns red.
        val delivered = result.startsWith("sent")
        // Modifier order matters: the outer vertical padding spaces cards apart, clip comes before
        // background so the fill gets rounded corners, and the last padding insets the text.
        Column(Modifier.fillMaxWidth().padding(vertical = 5.dp).clip(RoundedCornerShape(10.dp))
            .background(look.quote).padding(10.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment =
                Alignment.Top) {
                // weight(1f) gives the title all width the time does not use, which keeps the time
                // at the right edge.
                Text(entry.optString("title"), Modifier.weight(1f), look.ink, 14.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2)
                Text(timeOf(entry.optString("at")), color = look.muted, fontSize = 12.sp)
            }
            // A blank reason adds nothing, so result "failed" with why "timeout" reads "failed ·
            // timeout", but with no why it reads just "failed".
            val why = entry.optString("why").takeIf { w -> w.isNotBlank() }?.let { w -> " · $w" }

                ?: ""
            Text(
                result + why,
                color = Color(if (delivered) 0xFF15803D else 0xFFB42318),
                fontSize = 13.sp,
            )
        }
    }
}

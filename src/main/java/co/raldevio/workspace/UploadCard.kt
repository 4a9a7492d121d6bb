/*
 * Renders one upload job as a card with a destination line, a status line, Try again and Cancel
 * buttons, and a bar for the files' combined progress. The channel comes from Store.data, and
 * button taps go to Uploads by the job's id, so the card keeps no state of its own.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A queued upload on Home: where it goes, what it is doing, its progress, and Cancel (or Try again once refused). */
@Composable
fun UploadCard(job: Uploads.Job) {
    val look = LocalLook.current
    // When the channel is not in Store.data, the card shows the raw job.ch instead of a chat name.
    val chan = Store.data.value.chans[job.ch]
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(look.card).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    "${job.files.size} file${if (job.files.size == 1) "" else "s"} to " + (chan?.let { Store.chatName(it) } ?: job.ch),
                    color = look.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                // Refused beats waiting beats the current step.
                val state = job.failed.ifEmpty { job.wait.ifEmpty { job.label } }
                // Only a refusal is drawn red; a wait message or step label uses the muted color.
                if (state.isNotEmpty()) Text(state, color = if (job.failed.isNotEmpty()) Color(0xFFB42318) else look.muted, fontSize = 13.sp)
            }
            if (job.failed.isNotEmpty()) TextButton(onClick = { Uploads.retry(job.id) }) { Text("Try again") }
            // Cancel shows in every state, even beside Try again.
            TextButton(onClick = { Uploads.cancel(job.id) }) { Text("Cancel") }
        }
        // The bar shows the mean of the files' pct values, so 0.4 and 1.0 give 0.7. With no files
        // it shows 0 instead of dividing by zero.
        LinearProgressIndicator(
            progress = { if (job.files.isEmpty()) 0f else job.files.sumOf { it.pct.toDouble() }.toFloat() / job.files.size },
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        )
    }
}

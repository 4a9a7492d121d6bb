/*
 * Renders a full-width row whose only visible control is a right-aligned "Mark all read" button,
 * shown only while the notes object reports a positive unread count; tapping it launches
 * Notes.readAll() in the supplied coroutine scope.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class MarkAllReadRow(private val notes: JSONObject, private val scope: CoroutineScope) {
    @Composable
    fun LazyItemScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 4.dp, bottom = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted spacer takes all free width, pushing the button to the end even though
            // the arrangement is Start.
            Spacer(Modifier.weight(1f))
            // optInt yields 0 when "unread" is absent, so a missing count hides the button.
            if (notes.optInt("unread") > 0) TextButton(onClick = { scope.launch { Notes.readAll() } }) {
                androidx.compose.material3.Text("Mark all read", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

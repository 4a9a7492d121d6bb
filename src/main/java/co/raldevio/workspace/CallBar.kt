/*
 * Draws a green full-width strip across the top of the app while a call is active. It collects the
 * call state from Calls.ui as Compose state, so the strip appears, updates its status text and
 * disappears as that state changes. Tapping it reopens the call screen for the same call.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The bar over the app while a call runs; a tap returns to the call. */
@Composable
fun CallBar() {
    val c by Calls.ui.collectAsState()
    // Without a call id, or once the call is marked over, nothing is emitted, so the strip takes
    // no space at all.
    if (c.id.isEmpty() || c.over) return
    val ctx = LocalContext.current
    // The background comes before statusBarsPadding, so the green also fills behind the status
    // bar. The click and inner padding come after it, so only the area below the status bar
    // reopens the call.
    Row(
        Modifier.fillMaxWidth().background(Color(0xFF34C759)).statusBarsPadding()
            .clickable { CallActivity.open(ctx, c.id, false, c.video, c.title) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the title whatever width the status leaves, and maxLines = 1 cuts a
        // long title instead of pushing the status off the row.
        Text("Return to call · " + c.title, Modifier.weight(1f), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(c.status, color = Color.White, fontSize = 14.sp)
    }
}

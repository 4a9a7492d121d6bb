/*
 * Fills a bottom sheet for a message that failed to send: shows its error, then offers resending
 * or discarding it through Store. Each action clears failedMsg before the Store call, so the
 * selection resets even if that call throws.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
/** Failed send options — try again (resend) or discard. */
internal fun ColumnScope.FailedMessageSheet(msg: Msg, failedMsg: MutableState<Msg?>) {
    // Shown in the same red as the Delete item.
    Text(
        "Not sent: ${msg.error}",
        color = Color(0xFFB42318),
        fontSize = 15.sp,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp)
    )
    SheetItem(Icons.Filled.Refresh, "Try again") {
        failedMsg.value = null
        Store.retry(msg)
    }
    SheetItem(Icons.Filled.Delete, "Delete", Color(0xFFB42318)) {
        failedMsg.value = null
        Store.discard(msg)
    }
    // Pads past the navigation bar, then adds 12dp below the last item.
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

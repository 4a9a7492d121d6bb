package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Send options sheet: "Send without sound" and "Schedule message". Each entry
 * closes the menu and sends the edits with the chosen mode.
 */
@Composable
internal fun ColumnScope.SendMenuContent(
    scope: CoroutineScope,
    edits: List<Edit>,
    ctx: Context,
    onSend: (List<Pair<Uri, String>>, String?, String) -> Unit,
    sendMenu: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    hd: MutableState<Boolean>,
    caption: MutableState<String>,
) {
    // Each entry closes the sheet first, then passes its mode string to sendEdits. The two
    // entries differ only in that string, "silent" or "schedule".
    SheetItem(Icons.Filled.NotificationsOff, "Send without sound") { sendMenu.value = false; sendEdits(scope, busy, onSend, edits, ctx, hd, caption, "silent") }
    SheetItem(Icons.Filled.Schedule, "Schedule message") { sendMenu.value = false; sendEdits(scope, busy, onSend, edits, ctx, hd, caption, "schedule") }
    // navigationBarsPadding adds the system navigation-bar inset to the 12dp, so the last item
    // stays clear of the bar.
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

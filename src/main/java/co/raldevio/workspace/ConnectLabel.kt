/*
 * Shows the connecting text while the busy flag is true, and the connect prompt otherwise.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.ConnectLabel(busy: MutableState<Boolean>) {
    Text(if (busy.value) "Connecting…" else "Connect iCloud")
}

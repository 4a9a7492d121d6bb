package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** The send button's label: the busy text while uploading, otherwise "Send poll". */
@Composable
internal fun RowScope.PollSendLabel(busy: MutableState<String>) {
    // An empty busy string means idle; any other text replaces the label.
    val b = busy.value
    Text(if (b.isNotEmpty()) b else "Send poll")
}

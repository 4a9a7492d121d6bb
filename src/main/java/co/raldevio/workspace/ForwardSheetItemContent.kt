/*
 * Renders one row of the forward sheet list. Tapping the row or its checkbox toggles the chat's id
 * in the shared set of target ids. The avatar and name come from the current Data value.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.ForwardSheetItem(
    ch: Chan,
    targets: MutableState<Set<String>>,
    dState: State<Data>,
    look: Look,
) {
    // Both handlers capture this snapshot, so each tap flips membership from it. The state write
    // then recomposes the row with the new value.
    val selected = ch.id in targets.value
    Row(
        Modifier.fillMaxWidth()
            .clickable(onClick = { targets.value = if (selected) targets.value - ch.id else targets.value + ch.id })
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ChatAvatar(ch, dState.value, 40)
        val n = Store.chatName(ch, dState.value)
        // weight(1f) gives the name the leftover width, which keeps the checkbox at the row's end.
        Text(n, Modifier.weight(1f).padding(start = 12.dp),
            color = look.ink, fontSize = 16.sp)
        Checkbox(
            checked = selected,
            onCheckedChange = { targets.value = if (selected) targets.value - ch.id else targets.value + ch.id },
        )
    }
}

package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Renders one thread message as a MiniMsg.
internal class ThreadSheetItem(private val items: List<Msg>, private val dState: State<Data>) {
    @Composable operator fun invoke(s: LazyItemScope, index: Int) {
        with(s) {
            // The index comes from the LazyColumn and must be within items.
            val msg = items[index]
            // The current Data is passed to every item.
            MiniMsg(msg, dState.value, false)
        }
    }
}

package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

// Renders one thread message as a MiniMsg.
private class ThreadSheetItem(private val items: List<Msg>, private val selection: State<*>) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable override operator fun invoke(s: LazyItemScope, index: Int) {
        with(s) {
            // The index comes from the LazyColumn and must be within items.
            val msg = items[index]
            // Selection is passed through threadSheetSelection for every item.
            MiniMsg(msg, threadSheetSelection(selection), false)
        }
    }
}

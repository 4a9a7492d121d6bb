/*
 * Click handler that first clears the pin flag, then finds the pinned message by id in msgs and
 * animates the list to it.
 */
package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PinScrollAction(
    private val msgs: List<Msg>,
    private val scope: CoroutineScope,
    private val pin: MutableState<Boolean>,
    private val p: Msg,
    private val list: LazyListState,
) : () -> Unit {
    override fun invoke() {
        pin.value = false; val i = msgs.indexOfFirst { it.id == p.id }
        // The list position is twice the message position, so message 3 scrolls to item 6; if no
        // message matches, the index is -1 and nothing scrolls.
        if (i >= 0) scope.launch { list.animateScrollToItem(i * 2) }
    }
}

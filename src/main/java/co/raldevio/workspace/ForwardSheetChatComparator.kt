package co.raldevio.workspace

import androidx.compose.runtime.State
import kotlin.comparisons.compareValues

internal class ForwardSheetChatComparator (private val dState: State<Data>) : Comparator<Chan> {
    /**
     * Orders chats by display name, resolved against the current data at each comparison.
     */
    override fun compare(
        a: Chan,
        b: Chan,
    ): Int = compareValues(Store.chatName(a, dState.value),  Store.chatName(b, dState.value))
}

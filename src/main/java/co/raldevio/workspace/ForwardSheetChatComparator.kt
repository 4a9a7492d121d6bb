package co.raldevio.workspace

import androidx.compose.runtime.State
import kotlin.comparisons.compareValues

internal class ForwardSheetChatComparator (private val me: State<Data>) : Comparator<Chan> {
    /**
     * Orders chats by display name, resolved against the current me.value at each comparison.
     */
    override fun compare(
        a: Chan,
        b: Chan,
    ): Int = compareValues(Store.chatName(a, me.value),  Store.chatName(b, me.value))
}

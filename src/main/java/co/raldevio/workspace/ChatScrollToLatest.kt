/*
 * Animates the list to item msgs.size * 2, so index 6 for three messages.
 */
package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun LazyListState.chatScrollToLatest(msgs: List<Msg>) {
    animateScrollToItem(msgs.size * 2)
}

package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

// Scrolls to the last item, but only while the list is already at the bottom.
internal suspend fun scrollToBottomIfAtBottom(state: LazyListState, atBottom: State<Boolean>) { if (!atBottom.value) return
    // The target is totalItemsCount, one past the last index.
    state.animateScrollToItem(state.layoutInfo.totalItemsCount) }

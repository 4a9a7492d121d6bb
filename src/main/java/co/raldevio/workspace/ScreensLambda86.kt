package co.raldevio.workspace

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

private class ScreensLambda86(private val showHeader: Boolean, private val unread: List<Msg>, private val starred: List<Msg>, private val recent: List<Msg>, private val total: State<Int?>, private val look: Look, private val lookup: Map<String, Group>, private val pinned: List<Folder>, private val archived: List<Folder?>, private val onOpen: (Msg) -> Unit, private val selectedId: MutableState<String?>) : Function1<LazyListScope, Unit> {
    /**
     * Receives the scope to add items to; archived may hold null entries while pinned may not, so
     * both are forwarded as typed.
     */
    override fun invoke(p1: LazyListScope) {
        screensLambda86(showHeader, unread, starred, recent, total, look, lookup, pinned, archived, onOpen, selectedId, p1)
    }
}

package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/**
 * Builds lazy list content; the captured mutable states are shared objects, so writes made through
 * them reach the owning screen.
 */
private class ScreensLambda160(private val items: List<Msg>, private val query: String, private val chan: Chan, private val look: Look, private val count: Int, private val lookup: Map<String, Group>, private val loading: MutableState<Boolean>, private val scope: CoroutineScope, private val context: Context, private val messages: List<Msg>, private val selectedId: MutableState<String?>, private val listState: LazyListState, private val onOpen: (Msg) -> Unit, private val showMenu: MutableState<Boolean>, private val canLoad: Boolean, private val pending: MutableState<Int>, private val error: MutableState<String?>, private val unreadCount: State<Int>, private val filter: MutableState<String?>, private val sortOrder: MutableState<String?>, private val refreshing: MutableState<Boolean>, private val deleteId: MutableState<String?>, private val dialogOpen: MutableState<Boolean>, private val menuOpen: MutableState<Boolean>, private val total: State<Int?>, private val hasMore: State<Boolean>) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // The LazyListScope receiver goes last. The rest keep constructor order, and many share a
        // type, such as MutableState<String?> or MutableState<Boolean>, so a swapped pair still
        // compiles.
        screensLambda160(items, query, chan, look, count, lookup, loading, scope, context, messages, selectedId, listState, onOpen, showMenu, canLoad, pending, error, unreadCount, filter, sortOrder, refreshing, deleteId, dialogOpen, menuOpen, total, hasMore, p1)
    }
}

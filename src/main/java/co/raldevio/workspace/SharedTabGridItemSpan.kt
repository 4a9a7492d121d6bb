/*
 * Turns a per-item span function into a per-index one by looking up items[idx] and calling span in
 * the same scope.
 */
package co.raldevio.workspace

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import org.json.JSONObject

internal fun SharedTabGridItemSpan(span: LazyGridItemSpanScope.(Pair<Msg, JSONObject>) -> GridItemSpan, items: List<Pair<Msg, JSONObject>>): LazyGridItemSpanScope.(Int) -> GridItemSpan =
    { idx -> span(this, items[idx]) }

/*
 * Turns a per-item key function into a per-index one through items[idx].
 */
package co.raldevio.workspace

import org.json.JSONObject

internal fun SharedTabGridKeyAt(key: (Pair<Msg, JSONObject>) -> Any?, items: List<Pair<Msg, JSONObject>>): (Int) -> Any? =
    { idx: Int -> key(items[idx]) }

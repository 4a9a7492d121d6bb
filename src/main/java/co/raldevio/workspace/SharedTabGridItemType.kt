/*
 * Turns a per-item content-type function into a per-index one through items[idx].
 */
package co.raldevio.workspace

import org.json.JSONObject

internal fun SharedTabGridItemType(contentType: (Pair<Msg, JSONObject>) -> Any?, items: List<Pair<Msg, JSONObject>>): (Int) -> Any? =
    { idx: Int -> contentType(items[idx]) }

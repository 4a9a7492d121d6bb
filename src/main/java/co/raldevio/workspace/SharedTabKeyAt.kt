/*
 * A generic index-to-key adapter that looks up items[idx] and applies key to it.
 */
package co.raldevio.workspace

internal fun <T> SharedTabKeyAt(key: (T) -> Any, items: List<T>) =
    { idx: Int -> key(items[idx]) }

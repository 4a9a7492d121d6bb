/*
 * A key function that ignores its argument and always returns null.
 */
package co.raldevio.workspace

internal val SharedTabGridNoKey: (Any?) -> Any? = { null }

/*
 * A lambda that accepts any value and always returns null, for use as a key.
 */
package co.raldevio.workspace

internal val SharedTabNoKey = { _: Any? -> null }

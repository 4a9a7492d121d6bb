/*
 * Hands the seen mark for the given id straight to Store.
 */
package co.raldevio.workspace

suspend fun markSeen(id: String) { Store.markSeen(id) }

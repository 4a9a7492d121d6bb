/*
 * Calls Reads.load for the channel every 30 seconds and only stops when the calling coroutine is
 * cancelled.
 */
package co.raldevio.workspace

import kotlinx.coroutines.delay

suspend fun readsLoop(ch: String) {
    while (true) { Reads.load(ch); delay(30000) }
}

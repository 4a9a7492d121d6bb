/*
 * Re-offers to the peer through Calls.offer with its second argument set to true.
 */
package co.raldevio.workspace

suspend fun restartJob(p: Calls.Peer) {
    Calls.offer(p, true)
}

package co.raldevio.workspace

// Runs the call poll.
suspend fun beginPoll () { Calls.poll() }

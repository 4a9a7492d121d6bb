package co.raldevio.workspace

// Runs the call poll.
private suspend fun beginPoll () { Calls.poll() }

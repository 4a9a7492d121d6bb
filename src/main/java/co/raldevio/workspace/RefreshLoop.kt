package co.raldevio.workspace

import kotlinx.coroutines.delay

private suspend fun refreshLoop () {
        // Active is checked before the delay, so one refresh may run after the call ends.
        while (Calls.active) { delay(1000); Calls.refresh() }
    }

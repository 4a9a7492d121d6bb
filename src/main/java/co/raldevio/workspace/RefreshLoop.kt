package co.raldevio.workspace

import kotlinx.coroutines.delay

suspend fun refreshLoop () {
        // Active is checked before the delay, so one refresh may run after the call ends; it leaves
        // an ended call as it is.
        while (Calls.active) { delay(1000); Calls.refresh() }
    }

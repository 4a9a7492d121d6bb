package co.raldevio.workspace

import kotlinx.coroutines.delay

// Re-runs the quality adapter every 4 seconds while the call is active.
suspend fun adaptLoop () {
        // The first adapt runs only after 4s, not at loop start.
        while (Calls.active) { delay(4000); Calls.adapt()  }
    }

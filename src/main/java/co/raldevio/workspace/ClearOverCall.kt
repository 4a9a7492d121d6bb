package co.raldevio.workspace

import kotlinx.coroutines.delay

// Reset the call UI 1.5s after the call ended, if it is still marked over.
suspend fun clearOverCall () {
        delay(1500)
        // Skips the reset if over was cleared during the wait.
        if (Calls.ui.value.over) Calls.ui.value = CallUi()
    }

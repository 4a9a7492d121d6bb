package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Auto-clear a flash message after 2s.
suspend fun clearFlashAfterDelay(flash: MutableState<String?>) {
    // With no flash showing, this returns at once instead of waiting two seconds.
    if (flash.value != null) {
        delay(2000)
        flash.value = null
    }
}

package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Floating-call entry: goes straight to the call.
private class FloatingGoEffect(private val go: MutableState<Boolean>) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Only ever sets the flag to true; nothing here clears it again.
    go.value = true
  }
}

/*
 * Runs a sign-in action in a coroutine, setting busy while it runs and saving any exception's
 * message as the error.
 */
package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun loginGo(scope: CoroutineScope, busy: MutableState<Boolean>, err: MutableState<String>, block: suspend () -> Unit) = scope.launch {
    // Clears the previous error before each attempt.
    busy.value = true; err.value = ""
    try { block() } catch (e: Exception) { err.value = e.message ?: "Couldn't sign in." }
    busy.value = false
}

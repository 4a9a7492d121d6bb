package co.raldevio.workspace

import androidx.compose.runtime.MutableState

internal suspend fun loginGo(block: suspend () -> Unit, busy: MutableState<Boolean>, err: MutableState<String>) {
    busy.value = true; err.value = ""
    // Catching exceptions lets busy be cleared even when block fails.
    try { block() } catch (e: Exception) { err.value = e.message ?: "Couldn't sign in." }
    busy.value = false
}

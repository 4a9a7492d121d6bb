/*
 * A function object that writes each text it receives into the held state.
 */
package co.raldevio.workspace

import androidx.compose.runtime.MutableState

/** Held text setter. */
internal class TextSetter(
    private val held: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        held.value = text
    }
}

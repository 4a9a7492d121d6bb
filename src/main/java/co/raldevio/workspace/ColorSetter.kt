/*
 * A (Color) -> Unit callback that writes each picked color into shared state; the Long round trip
 * keeps its packed bits unchanged.
 */
package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

internal class ColorSetter(
    private val color: MutableState<Color>,
) : Function1<Color, Unit> {
    override fun invoke(picked: Color) {
        applyColor(picked.value.toLong())
    }

    private fun applyColor(c: Long) {
        color.value = Color(c.toULong())
    }
}

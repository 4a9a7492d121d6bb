/*
 * Holds one sticker's editable properties as Compose snapshot state, so composables that read them
 * recompose whenever an edit assigns a new value.
 */
package co.raldevio.workspace

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** One editable sticker. Position starts centered at (0.5, 0.5). */
internal class Sticker(text: String, color: Color, box: Boolean, val emoji: Boolean) {
    /**
     * Constructor arguments only seed these states; later edits replace the values through the
     * properties.
     */
    var text by mutableStateOf(text)
    var color by mutableStateOf(color)
    var box by mutableStateOf(box)
    var x by mutableFloatStateOf(.5f)
    var y by mutableFloatStateOf(.5f)
    // emoji start larger than text stickers
    var size by mutableFloatStateOf(if (emoji) .16f else .07f)
    /**
     * Rotation starts at zero, so a new sticker is unrotated.
     */
    var angle by mutableFloatStateOf(0f)
}

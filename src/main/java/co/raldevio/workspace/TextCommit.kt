package co.raldevio.workspace

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Text editor's "Done". A blank result removes the text sticker entirely
 * (and deselects it); a non-empty one is added/updated and left selected.
 */
internal class TextCommit(
    private val edit: Edit,
    private val sticker: Sticker,
    private val selected: MutableState<Sticker?>,
    private val texting: MutableState<Sticker?>,
) : Function3<String, Color, Boolean, Unit> {

    override fun invoke(text: String, color: Color, box: Boolean) {
        // Whitespace-only text counts as blank. remove does nothing for a new sticker not yet in
        // the list.
        if (text.isBlank()) {
            edit.stickers.remove(sticker)
            // Identity check: only clear the selection if it is this sticker.
            if (selected.value === sticker) selected.value = null
        } else {
            sticker.text = text
            sticker.color = color
            sticker.box = box
            // When editing an existing sticker, this guard keeps it from being added twice.
            if (!edit.stickers.contains(sticker)) edit.stickers.add(sticker)
            selected.value = sticker
        }
        // Runs on both paths.
        texting.value = null
    }
}

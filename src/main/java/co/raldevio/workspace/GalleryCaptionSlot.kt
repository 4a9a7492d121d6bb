package co.raldevio.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * The caption field's decoration: render a muted prompt while the caption is still
 * empty, then compose the inner text field.
 */
internal class GalleryCaptionSlot(
    private val look: Look,
    private val caption: MutableState<String>,
) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // The prompt shows only while the caption is empty and disappears after the first typed
        // character.
        if (caption.value.isEmpty()) {
            Text(
                text = "Add a caption…",
                color = look.muted,
                fontSize = 16.sp,
            )
        }
        // Inner is composed on every call, after the prompt, so the text field exists even while
        // empty.
        inner()
    }
}

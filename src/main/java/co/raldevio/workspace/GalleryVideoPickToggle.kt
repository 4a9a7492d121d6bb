package co.raldevio.workspace

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * Toggles the video in/out of the picked set: removed when already picked
 * (non-negative index), added otherwise.
 */
internal class GalleryVideoPickToggle(
    private val index: Int,
    private val shot: GalleryShot,
    private val picked: MutableState<List<Uri>>,
) : () -> Unit {
    override fun invoke() {
        // List minus drops only the first match and plus appends even when present, so the index
        // must reflect membership.
        picked.value = if (index >= 0) picked.value - shot.uri else picked.value + shot.uri
    }
}

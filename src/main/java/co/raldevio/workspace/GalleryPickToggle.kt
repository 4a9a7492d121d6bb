package co.raldevio.workspace

import android.net.Uri
import androidx.compose.runtime.MutableState

/**
 * The picker tap: a video toggles in/out of the picked set; a photo exclusively takes
 * the slot, evicting every picked video and leading the edited list.
 */
internal class GalleryPickToggle(
    private val shot: GalleryShot,
    private val index: Int,
    private val onEdit: (List<Uri>) -> Unit,
    private val picked: MutableState<List<Uri>>,
    private val items: List<GalleryShot>,
) : () -> Unit {
    override fun invoke() {
        if (shot.video) {
            // A non-negative index means already picked, so the tap removes the uri; otherwise it
            // appends it.
            picked.value = if (index >= 0) picked.value - shot.uri else picked.value + shot.uri
        } else {
            // Uris with no matching item are kept too, since a null lookup is not true; only known
            // videos are dropped.
            val kept = picked.value.filter { u -> items.firstOrNull { it.uri == u }?.video != true }
            // Removing the shot from kept stops a duplicate: picked [p, v] with v a video, tapping
            // p gives [p].
            onEdit(listOf(shot.uri) + (kept - shot.uri))
        }
    }
}

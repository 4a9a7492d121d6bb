/*
 * Builds the album dropdown rows from shared Compose state. allState supplies every shot and
 * folders supplies the named groups. The rows come in a fixed order: the three presets first, then
 * one row per folder in list order. Each row's label doubles as the album key, so a click writes
 * that string into albumState and sets albumsState to false.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The album dropdown's options: Recent, All pictures, All videos and one per folder. Picking one
 *  selects that album and closes the menu. */
internal class AlbumMenuContent(
    private val folders: List<Pair<String, List<GalleryShot>>>,
    private val allState: MutableState<List<GalleryShot>>,
    private val albumState: MutableState<String>,
    private val albumsState: MutableState<Boolean>,
    private val look: Look,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading allState.value during composition makes the menu recompose when the shot list
        // changes.
        val all = allState.value

        // ── Mode presets: "Recent" (at most 300) + the two category shortcuts ─────────────
        option(albumState, albumsState, look, "Recent", minOf(300, all.size), all.firstOrNull())
        // The partition uses only the video flag, so pictures plus videos always add up to
        // all.size.
        val images = all.filter { !it.video }
        option(albumState, albumsState, look, "All pictures", images.size, images.firstOrNull())
        val videos = all.filter { it.video }
        // The videos row is skipped when there are no videos, while "All pictures" is always
        // shown, even with a count of 0.
        if (videos.isNotEmpty()) option(albumState, albumsState, look, "All videos", videos.size, videos.firstOrNull())

        // ── One entry per folder ───────
        for ((name, shots) in folders)
            // The folder name becomes the album key, so selection and highlighting match folders
            // by string equality.
            option(albumState, albumsState, look, name, shots.size, shots.firstOrNull())
    }

    @Composable
    private fun option(
        albumState: MutableState<String>,
        albumsState: MutableState<Boolean>,
        look: Look,
        name: String,
        n: Int,
        cover: GalleryShot?,
    ) = DropdownMenuItem(
        text = { Text("$name  ·  $n",
            fontWeight = if (name == albumState.value) FontWeight.Bold else FontWeight.Normal) },
        onClick = { albumState.value = name; albumsState.value = false },
        leadingIcon = {
            // Cover thumbnail — a small rounded square.
            Box(Modifier.size(36.dp).clip(RoundedCornerShape(6.dp)).background(look.line), contentAlignment = Alignment.TopStart) {
                // An empty folder or list leaves a plain 36dp square in the look.line colour.
                if (cover != null) Thumb(cover)
            }
        },
    )
}

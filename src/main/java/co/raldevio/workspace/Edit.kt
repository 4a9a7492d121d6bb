/*
 * Holds Compose-observable state for editing one image from a Uri: bitmaps, stickers, adjustment
 * values, a normalized crop window, drawn strokes with a redo list, a turn flag, a straightening
 * angle and a ratio. Composables reading these fields recompose when they change, and changed
 * reports whether any of them differs from its default.
 */
package co.raldevio.workspace

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect

internal class Edit(val uri: Uri) {
    var bmp by mutableStateOf<Bitmap?>(null)
    var shown by mutableStateOf<Bitmap?>(null)
    val stickers = mutableStateListOf<Sticker>()
    val adj = mutableStateMapOf<String, Float>()
    var crop by mutableStateOf(Rect(0f, 0f, 1f, 1f))      // normalized crop window

    val strokes = mutableStateListOf<Stroke>()
    val undone = mutableStateListOf<Stroke>()            // redo stack: undone strokes

    var turned by mutableStateOf(false)
    var straight by mutableFloatStateOf(0f)
    var ratio by mutableStateOf("free")

    // Downscaled copy (at most 1080px on the long side), cached per source bitmap.
    var small: Bitmap? = null; var smallOf: Bitmap? = null
    fun smallFor(b: Bitmap): Bitmap {
        // Compares by identity, so a different bitmap object with equal content still rebuilds the
        // cached copy.
        if (smallOf !== b) {
            // The scale is capped at 1, so a 4000x3000 bitmap gives 0.27 and becomes 1080x810,
            // while smaller bitmaps are reused unscaled.
            val f = minOf(1f, 1080f / maxOf(b.width, b.height))
            small = if (f >= 1f) b else Bitmap.createScaledBitmap(b, (b.width * f).toInt().coerceAtLeast(1), (b.height * f).toInt().coerceAtLeast(1), true)
            smallOf = b
        }
        return small!!
    }
    val adjusting: Boolean get() = adj.values.any { it != 0f }
    val changed: Boolean get() = turned || straight != 0f || strokes.isNotEmpty() ||
        crop != Rect(0f, 0f, 1f, 1f) || stickers.isNotEmpty() || adjusting
}

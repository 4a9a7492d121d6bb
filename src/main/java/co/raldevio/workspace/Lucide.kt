/*
 * Turns an icon name into a painter. It picks a Material vector, then renders the vector's root
 * group at the asked size and colour.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.RenderVectorGroup
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.unit.dp

/** An icon by its Lucide name (the web app's icon set), drawn with its Material twin at [size] dp
 *  in [color]. */
@Composable
fun lucide(name: String, color: Color, size: Int): Painter {
    // Two names lead to each of close and forward. Any other name falls back to the image icon.
    val v = when (name) {
        "close", "x" -> Icons.Filled.Close
        "forward", "share" -> Icons.AutoMirrored.Filled.Forward
        "download" -> Icons.Filled.Download
        else -> Icons.Filled.Image
    }
    // The vector's own viewport is kept, so its paths scale to fill a square of size by size dp.
    // Its blend mode and auto-mirror flag carry over, and color is the tint.
    return rememberVectorPainter(size.dp, size.dp, v.viewportWidth, v.viewportHeight, name, color, v.tintBlendMode, v.autoMirror) { _, _ ->
        RenderVectorGroup(v.root)
    }
}

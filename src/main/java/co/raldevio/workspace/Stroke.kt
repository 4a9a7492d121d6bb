package co.raldevio.workspace

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color

/**
 * Points sit in a snapshot state list, so Compose readers see each point as it is added.
 */
class Stroke(val color: Color, val width: Float, val kind: String = "pen",
              val pts: SnapshotStateList<Offset> = mutableStateListOf()) {
    // True for kinds drawn as a shape rather than a freehand line.
    val shape: Boolean get() = kind == "box" || kind == "circle" || kind == "arrow"
}

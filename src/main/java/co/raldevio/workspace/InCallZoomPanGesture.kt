package co.raldevio.workspace

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Pinch-to-zoom between 1x and 4x with panning; the pan resets once zoom is back at 1x.
class InCallZoomPanGesture(
  private val zoom: MutableState<Float>,
  private val pan: MutableState<Offset>,
) : suspend (PointerInputScope) -> Unit {
  override suspend fun invoke(scope: PointerInputScope) {
    scope.detectTransformGestures { _, p, z, _ ->
      zoom.value = (zoom.value * z).coerceIn(1f, 4f)
      pan.value = if (zoom.value == 1f) Offset.Zero else pan.value + p
    }
  }
}

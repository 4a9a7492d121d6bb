/*
 * Turns horizontal drags on a bubble into an offset held in the shared dx state, with a haptic
 * tick and a swipe callback once it passes 140.
 */
package co.raldevio.workspace

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.PointerInputScope

// Horizontal drag on a bubble slides it by `dx`; releasing past 140 fires onSwipe.
suspend fun PointerInputScope.bubbleDragGestures(
    onSwipe: () -> Unit,
    dx: MutableFloatState,
    haptic: HapticFeedback,
) {
    // dx is clamped to 0–200, so from 130 a +20 drag gives 150, crossing 140 and buzzing once;
    // left drags at 0 aren't consumed.
    detectHorizontalDragGestures(
        onDragEnd = { if (dx.floatValue > 140f) onSwipe(); dx.floatValue = 0f },
        onDragCancel = { dx.floatValue = 0f },
        onHorizontalDrag = { change, d ->
            val before = dx.floatValue
            dx.floatValue = (dx.floatValue + d).coerceIn(0f, 200f)
            if (dx.floatValue > 0f) change.consume()
            if (before <= 140f && dx.floatValue > 140f) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        },
    )
}

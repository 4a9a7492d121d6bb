package co.raldevio.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** "Add a caption…" placeholder shown behind the field when it's empty. */
@Composable
private fun CaptionPlaceholder(
    caption: MutableState<String>,
    inner: @Composable () -> Unit,
) {
    // Only an exactly empty caption shows the placeholder; whitespace-only text hides it.
    if (caption.value.isEmpty()) {
        Text(
            "Add a caption…",
            color = Color(0xFF8D97A8),
            fontSize = 16.sp,
        )
    }
    // inner is emitted whether or not the caption is empty.
    inner()
}

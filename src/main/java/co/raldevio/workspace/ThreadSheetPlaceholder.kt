package co.raldevio.workspace

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Decoration box for the reply field: shows a hint while the text is empty, then the field itself.
internal class ThreadSheetPlaceholder(private val look: Look, private val text: MutableState<String>) : @Composable (@Composable () -> Unit) -> Unit {
    @Composable override operator fun invoke(inner: @Composable () -> Unit) {
        // The hint is drawn before inner, so the field paints over it; inner must always be
        // called.
        if (text.value.isEmpty()) Text("Reply in the thread", color = look.muted)
        inner()
    }
}

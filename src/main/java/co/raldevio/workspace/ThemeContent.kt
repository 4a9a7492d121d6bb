package co.raldevio.workspace

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

// Wraps content in MaterialTheme with the given color scheme.
class ThemeContent(private val scheme: ColorScheme, private val content: @Composable () -> Unit) {
    @Composable
    operator fun invoke() {
        // Typography and shapes stay at MaterialTheme's defaults, which come from any enclosing
        // theme.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}

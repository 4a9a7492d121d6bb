package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.OutlinedAnswerButtonLabel(n: String) {
    // n is shown exactly as given.
    Text(n)
}

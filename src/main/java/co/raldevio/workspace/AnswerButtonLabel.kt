/*
 * Renders a button label inside a row, showing the given text unchanged.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.AnswerButtonLabel(n: String) {
    Text(n)
}

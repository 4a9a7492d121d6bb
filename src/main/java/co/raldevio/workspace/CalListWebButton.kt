/*
 * Shows a padded "Open in browser" text button in a lazy list that calls onWeb with the fixed
 * string "calendar" when tapped.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CalListWebButton(onWeb: (String) -> Unit): Unit = TextButton(onClick = { onWeb("calendar") },
    modifier = Modifier.padding(horizontal = 8.dp), content = { Text("Open in browser") })

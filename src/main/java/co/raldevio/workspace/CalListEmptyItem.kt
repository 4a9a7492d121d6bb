/*
 * Shows one muted text row reading "No meetings coming up." inside a lazy list, with fixed padding
 * and the colour taken from look.muted.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun LazyItemScope.CalListEmptyItem(look: Look): Unit = Text(text = "No meetings coming up.", modifier =
    Modifier.padding(horizontal = 16.dp, vertical = 6.dp), color = look.muted, fontSize = 15.sp)

/*
 * Shows a full-width progress bar as a lazy list item while the shared data state is not yet
 * loaded.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Loading bar item. */
internal class LoadingBarItem(
    private val dataState: State<Data>,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        // Reading dataState.value during composition makes this item recompose and drop the bar
        // once loaded becomes true.
        if (!dataState.value.loaded) LinearProgressIndicator(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp)
        )
    }
}

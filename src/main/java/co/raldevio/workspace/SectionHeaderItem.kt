/*
 * Draws a section title as a lazy list item, in uppercase, muted and bold, with less top space for
 * the first section.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Section header item. */
internal class SectionHeaderItem(
    private val head: String,
    private val look: Look,
    private val index: Int,
) {
    @Composable operator fun invoke(item: LazyItemScope) {
        // Headers after the first (index > 0) get 14dp of top padding to set them apart from what
        // comes before. The header at index 0 gets 4dp.
        Text(
            head.uppercase(), color = look.muted, fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 8.dp, end = 0.dp, top = (if (index > 0) 14 else 4).dp, bottom = 6.dp)
        )
    }
}

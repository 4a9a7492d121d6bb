/*
 * Draws one tappable bottom-sheet row from an icon, a label and an optional color, taking its
 * default tints from the current LocalLook.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One row of a bottom sheet: an icon and a label; color tints both (e.g. red for Delete). */
@Composable
fun SheetItem(icon: ImageVector, label: String, color: Color? = null, onClick: () -> Unit) {
    val look = LocalLook.current
    // The row fills the full width, and padding comes after clickable, so the padded area around
    // the icon and label also takes taps.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        // A null color gives the icon look.muted but the label look.ink; only a given color tints
        // both alike. The icon has no content description, so the label carries the meaning.
        Icon(icon, null, Modifier.size(22.dp), tint = color ?: look.muted)
        Text(label, Modifier.padding(start = 16.dp), color = color ?: look.ink, fontSize = 16.sp)
    }
}

package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row with a leading icon text, a title and a subtitle; it is clickable only when onClick is given
// and is not shown at all when the title is blank.
@Composable
internal fun InfoRow(icon: String, title: String, sub: String, onClick: (() -> Unit)? = null) {
    if (title.isBlank()) return
    val look = LocalLook.current
    val mod = if (onClick != null) Modifier.clickable { try { onClick.invoke() } catch (e: Exception) {} } else Modifier
    // The click modifier is applied before the padding, so the touch target and ripple also cover
    // the padded margin around the content.
    Row(Modifier.fillMaxWidth().then(mod).padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The fixed icon width lines up the title columns of stacked rows, whatever glyph each
        // icon holds.
        Text(icon, fontSize = 19.sp, modifier = Modifier.width(34.dp))
        Column { Text(title, color = look.ink, fontSize = 15.sp); Text(sub, color = look.muted, fontSize = 13.sp) }
    }
}

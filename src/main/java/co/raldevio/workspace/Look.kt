/*
 * Holds the theme colors by role along with spacing and text style helpers. The alias getters map
 * extra role names onto existing fields or the shared orange, so several names yield the same
 * color.
 */
package co.raldevio.workspace

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Theme palette: one color per role. */
class Look(val page: Color, val card: Color, val mine: Color, val quote: Color,
           val ink: Color, val text: Color, val muted: Color, val line: Color, val bar: Color) {
    /**
     * Each alias is evaluated on every read and adds no color of its own.
     */
    val accent get() = orange
    val accentC get() = orange
    val key get() = orange
    val surface get() = quote
    val inkSoft get() = text
    val inkFaint get() = muted
    val dim get() = muted
    val divider get() = line
    /** Side margin, spacing steps of 4 dp and the corner radius. */
    val edge = 16.dp
    val r = 8.dp
    /**
     * Spacing steps: unit(3) gives 12.dp.
     */
    fun unit(n: Int) = (4 * n).dp
    fun face(size: Int, bold: Boolean = false) = TextStyle(fontSize = size.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal)
}

/*
 * Draws one square cell of a lazy gallery grid for the shot at index, with its thumbnail, a
 * duration badge for videos and a round pick badge. Whether the shot is picked comes from the
 * shared picked list: the shot's position in that list decides whether the badge is orange and
 * which number it shows. Tapping the cell runs the remembered GalleryPickToggle, and tapping the
 * badge runs GalleryVideoPickToggle. Both receive the same picked state.
 */
package co.raldevio.workspace

import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun LazyGridItemScope.GallerySheetItem(index: Int, items: List<GalleryShot>, look: Look, onEdit: (List<Uri>) -> Unit, picked: MutableState<List<Uri>>) {
    val shot = items[index]
    // Reading picked.value during composition makes this cell recompose whenever the pick list
    // changes.
    val order = picked.value
    // ordinal is -1 when the shot is not picked. For example, with picked [a, b] and this shot
    // being b, it is 1, and the badge shows "2".
    val ordinal = order.indexOf(shot.uri)
    // Keyed on ordinal, so the cell's click handler is rebuilt whenever this shot's position in
    // the pick order changes.
    val pick = remember(shot, ordinal, onEdit, items) { GalleryPickToggle(shot, ordinal, onEdit, picked, items) }
    Box(
        Modifier.padding(2.dp).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
            .background(look.line).clickable(onClick = pick),
    ) {
        Thumb(shot)
        // duration badge on videos
        if (shot.video) Text(
            Calls.mmss(shot.secs), Modifier.align(Alignment.BottomStart).padding(4.dp)
                .background(Color(0x8800_0000), RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp), color = Color.White, fontSize = 12.sp,
        )
        // selection badge; the number is the position in the pick order
        val toggle = remember(ordinal, shot) { GalleryVideoPickToggle(ordinal, shot, picked) }
        Box(
            Modifier.align(Alignment.TopEnd).padding(5.dp).size(26.dp).clip(CircleShape)
                .background(if (ordinal >= 0) orange else Color(0x5500_0000))
                .border(BorderStroke(2.dp, Color.White), CircleShape)
                .clickable(onClick = toggle),
            contentAlignment = Alignment.Center,
        ) {
            if (ordinal >= 0) Text("${ordinal + 1}", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
    }
}

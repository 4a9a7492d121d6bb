/*
 * Renders one row of a people list: the person's avatar, their name and an "Add" link that runs an
 * InvitePersonAction for that person. The class keeps the list, activity and ui, and is called
 * like a function with the row's index.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PeopleSheetItemContent(
    private val items: List<Person>,
    private val activity: CallActivity,
    private val ui: CallUi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, idx: Int) {
        // idx must lie within items, or the lookup throws.
        val p = items[idx]
        Row(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Avatar(p.name, 36)
            // weight(1f) gives the name the leftover width, which pushes "Add" to the row's end.
            Text("  " + p.name, modifier = Modifier.weight(1f), color = Color.White, fontSize = 15.sp)
            // Because clickable comes before padding, the 8dp padding is part of the tap area.
            Text("Add", modifier = Modifier.clickable(onClick = InvitePersonAction(p, activity, ui)).padding(8.dp), color = Color(0xFFF97316), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/*
 * Draws one selectable row per person in a lazy list, with an avatar, the name and a checkbox. The
 * chosen people are held as a set of person ids in a shared state. Both the whole row and the
 * checkbox toggle the same id, so a tap on either adds or removes that person.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class NewChatPersonRow(
    private val items: List<Person>,
    private val who: MutableState<Set<Int>>,
    private val look: Look,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        // This is read during composition, so a new who.value recomposes the row with the fresh
        // checked flag.
        val checked = p.id in who.value
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // A new set is assigned rather than changed in place, which is what lets
                    // Compose see the update. Tapping twice brings the set back to where it
                    // started.
                    who.value = if (checked) who.value - p.id else who.value + p.id
                }
                .padding(horizontal = 20.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(p, size = 38)
            Text(
                p.name,
                color = look.ink,
                fontSize = 16.sp,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
            )
            Checkbox(
                checked = checked,
                onCheckedChange = {
                    who.value = if (checked) who.value - p.id else who.value + p.id
                },
            )
        }
    }
}

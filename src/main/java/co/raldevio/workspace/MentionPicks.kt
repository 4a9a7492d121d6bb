/*
 * Shows a row of people to mention while the caption ends in an "@" token. Picking one rewrites
 * that token as a full name. People come from Store.data and exclude the signed-in user.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** While the caption ends in "@name…", a row of the people whose name matches; a tap writes
 *  "@Name " in place of what was typed (Store.send turns "@Name" into a mention). */
@Composable
fun MentionPicks(text: String, onText: (String) -> Unit) {
    val d by Store.data.collectAsState()
    // Matches an "@" at the start or after whitespace, followed by non-space, non-@ characters up
    // to the end. So "hi @an" gives "an", while "mail@an" has no match and shows nothing. "hi @"
    // gives an empty token, which matches every name.
    val typed = Regex("(^|\\s)@([^@\\s]*)$").find(text)?.groupValues?.get(2) ?: return
    // At most 12 people are kept, after the comparator's ordering.
    val people = d.people.values.filter { it.id != d.me?.id && it.name.contains(typed, ignoreCase = true) }
        .sortedWith(MentionPickNameComparator<Person>()).take(12)
    if (people.isEmpty()) return
    val look = LocalLook.current
    LazyRow(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
        items(people, key = { it.id }) { p ->
            Row(Modifier.padding(4.dp).clip(RoundedCornerShape(16.dp)).clickable { onText(text.dropLast(typed.length + 1) + "@${p.name} ") }
                .padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                PersonAvatar(p, 24)
                Text(p.name, Modifier.padding(start = 6.dp), color = look.ink, fontSize = 14.sp)
            }
        }
    }
}

/*
 * Renders the reactions on one message inside a column-scoped sheet: a title, then a height-capped
 * lazy list built from the reaction map stored under msg.id, with one row per user showing avatar,
 * name and that user's emoji. Because data.value is read during composition, the list redraws when
 * that State changes.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Bottom sheet showing "who reacted what" on a message.
 */
@Composable
fun ColumnScope.ReactionsSheet(
    look: Look,
    data: State<Data>,
    msg: Msg,
    me: Int,
) {

    Text("Reactions", color = look.ink, fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 20.dp))
    LazyColumn(Modifier.heightIn(max = 460.dp)) {
        // A message with no entry yields an empty list, so only the title and spacer appear; row
        // order follows the map's entry iteration order.
        val rows = (data.value.reacts[msg.id] ?: emptyMap())
            .entries.toList()
        // Keying rows by user id keeps each row's identity stable as reactions change, and map
        // keys guarantee each id is unique.
        items(rows.size, key = { rows[it].key }) { i ->
            val userId = rows[i].key
            val emoji = rows[i].value
            Row(Modifier.fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Users missing from people still get an avatar, from a placeholder Person built
                // with their id and the name "Someone".
                PersonAvatar(data.value.people[userId]
                    ?: Person(userId, "Someone", "", ""), 36)
                // The viewer's own row is marked by comparing the id with me.
                Text((data.value.people[userId]?.name ?: "Someone")
                        + if (userId == me) " (you)" else "",
                    color = look.ink, fontSize = 16.sp,
                    modifier = Modifier.weight(1f).padding(start = 12.dp))
                Text(emoji.joinToString(" "), fontSize = 20.sp)
            }
        }
    }
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

/*
 * Adds one lazy list item per poll option, showing the option's label with its vote count and then
 * one avatar-and-name row per voter. Voter ids come from `who`, keyed by the option's "id" string,
 * and each id is resolved to a person through `data.people`.
 */
package co.raldevio.workspace

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

// One lazy row per poll option: its label, vote count and the people who voted for it.
internal fun LazyListScope.PollVoters(items: List<JSONObject>, who: JSONObject, look: Look, data: Data) {
    // Items take the list's order. No key is given, so each item is identified by its position. An
    // option whose id has no array in `who` gets an empty voter list.
    items(items) { entry ->
        val list = who.optJSONArray(entry.optString("id"))?.let { array ->
            (0 until array.length()).map { array.optInt(it) }
        } ?: emptyList()
        Column(
            modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The label falls back to the attached file's name when "text" is blank. For example,
            // "Yes" with three voters reads "Yes  ·  3".
            Text((entry.optString("text").ifBlank { entry.optJSONObject("file")?.optString("name") ?: "" }) + "  \u00b7  " + list.size, color = look.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // This placeholder and the rows below are mutually exclusive, since the rows come from
            // the same empty list.
            if (list.isEmpty()) Text("Nobody yet", color = look.muted, fontSize = 14.sp)
            list.forEach { uid ->
                Row(modifier = Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // An id missing from `data.people` still gets a row, with a null person passed
                    // to the avatar and "Someone" as the name.
                    PersonAvatar(data.people[uid], 26); Text(data.people[uid]?.name ?: "Someone", modifier = Modifier.padding(start = 8.dp), color = look.ink, fontSize = 14.sp)
                }
            }
        }
    }
}

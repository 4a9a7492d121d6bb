/*
 * Draws one member row of a chat's member list, picked by index, with avatar, name, last-seen
 * status, a role label and, when allowed, a member menu. Tapping the row passes the person to
 * onPerson. Each row keeps its own menu-open flag, while the removing state is the one instance
 * held by this object and is handed on to PersonMenuItem.
 */
package co.raldevio.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class PersonRow(private val items: List<Person>, private val me: Int, private val onPerson: (Person) -> Unit, private val c: Chan, private val look: Look, private val starter: Boolean, private val grp: Boolean, private val removing: MutableState<Boolean>) {

    // One member row of the chat info list: avatar, name, status, role and (for the group starter) a member menu.
    @Composable
    operator fun invoke(index: Int) {
        // index must lie within items, or this lookup throws.
        val person = items[index]
        // The viewing user is always shown as online, whatever their seen value; every other
        // member's status comes from seenText.
        val status = if (person.id == me) "online" else seenText(person.seen)
        // remember keeps this row's open or closed menu state across recompositions, and the menu
        // starts closed.
        val menuOpen = remember { mutableStateOf(false) }
        Row(Modifier.fillMaxWidth().clickable { onPerson(person) }.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            PersonAvatar(person, 46)
            Column(Modifier.weight(1f).padding(start = 12.dp)) {
                Text(if (person.id == me) "${person.name} (you)" else person.name, color = look.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Blue is chosen by comparing the text itself, so any seenText result equal to
                // "online" is also shown in blue.
                Text(status, color = if (status == "online") Color(0xFF3390EC) else look.muted, fontSize = 13.sp)
            }
            // Owner wins over Admin, so the chat's creator (c.byId) shows Owner even with a
            // non-empty rank. Anyone else with an empty rank gets no label.
            val role = if (person.id == c.byId) "Owner" else if (person.rank.isNotEmpty()) "Admin" else ""
            if (role.isNotEmpty()) Text(role, color = if (role == "Owner") orange else look.muted, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 6.dp))
            // The menu appears only for a starter viewing a group, and never on the viewer's own
            // row.
            if (starter && grp && person.id != me) {
                Box {
                    IconButton(onClick = { menuOpen.value = true }) { removeMemberIcon(person, look)() }
                    // menuOpen is passed on so the item can close the menu.
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) { PersonMenuItem(person, menuOpen, removing) }
                }
            }
        }
    }
}

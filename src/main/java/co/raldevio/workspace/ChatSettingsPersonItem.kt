/*
 * Draws one member row, chosen by index from the shared member list: an avatar, the name with
 * "(you)" added for the current user, a "created it" note for the channel's creator, and an
 * optional remove button. Tapping the row passes the person to onPerson through a remembered
 * PersonPickAction. The remove button runs a remembered RemoveMemberAction, which is built from
 * the coroutine scope, channel, person, context, and the name and about states.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// One member row in the chat settings member list.
class ChatSettingsPersonItem(
    private val items: List<Person>,
    private val onPerson: (Person) -> Unit,
    private val canManage: Boolean,
    private val chan: Chan,
    private val me: Int,
    private val coroutineScope: CoroutineScope,
    private val nameState: MutableState<String>,
    private val aboutState: MutableState<String>,
    private val ctx: Context,
    private val look: Look
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        idx: Int
    ) {
        // idx must be within the bounds of items, or this throws IndexOutOfBoundsException.
        val person = items[idx]
        // Keyed on onPerson and person, so the handler is rebuilt only when one of them changes,
        // and the click lambda stays stable across recompositions.
        val clickHandler = remember(onPerson, person) {
            PersonPickAction(onPerson, person)
        }

        // clickable comes before padding, so taps on the padded area also count.
        val rowModifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = clickHandler)
            .padding(horizontal = 20.dp, vertical = 8.dp)

        Row(
            modifier = rowModifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PersonAvatar(person, 38)

            // weight(1f) makes the text column fill the leftover width, which pushes the remove
            // button to the end of the row.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = if (person.id == me) "${person.name} (you)" else person.name,
                    color = look.ink,
                    fontSize = 16.sp,
                )

                if (person.id == chan.byId) {
                    Text(
                        text = "created it",
                        color = look.muted,
                        fontSize = 12.sp,
                    )
                }
            }

            // For example, canManage false, chan.group true, person.id 5 and me 3 shows the
            // button, while the row where person.id equals me never shows it.
            if ((canManage || chan.group) && person.id != me) {
                // The keys include every value passed to RemoveMemberAction, so a changed channel,
                // person or state never reuses an old action.
                val removeHandler = remember(
                    coroutineScope,
                    chan,
                    nameState,
                    aboutState,
                    ctx,
                    person
                ) {
                    RemoveMemberAction(
                        coroutineScope,
                        chan,
                        person,
                        ctx,
                        nameState,
                        aboutState
                    )
                }

                IconButton(onClick = removeHandler) {
                    // removeMemberIcon returns a composable lambda, which is called right away
                    // inside the button.
                    removeMemberIcon(person, look)()
                }
            }
        }
    }
}

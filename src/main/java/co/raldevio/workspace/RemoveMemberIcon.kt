/*
 * Builds the composable icon for removing a person, labelled with their name for accessibility and
 * tinted with the look's muted colour.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

fun removeMemberIcon(p: Person, look: Look): @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.PersonRemove,
        contentDescription = "Remove " + p.name,
        tint = look.muted
    )
}

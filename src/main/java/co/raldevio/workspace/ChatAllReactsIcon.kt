/*
 * Draws the chevron that toggles the full reaction list, picking the icon from a shared boolean
 * state.
 */
package co.raldevio.workspace

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ChatAllReactsIcon(look: Look, allReacts: MutableState<Boolean>) {
    // Reading the state here recomposes the icon when it flips; true shows the collapse arrow.
    val expanded = allReacts.value
    Icon(
        imageVector = if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
        contentDescription = "All reactions",
        tint = look.muted
    )
}

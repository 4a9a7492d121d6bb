/*
 * Builds the body of a bottom sheet whose layout follows the shared lite flag. In lite mode, a
 * single item clears the flag and switches to Pro. Otherwise, six workspace sections are listed,
 * and each one closes the sheet through menu and passes its key to onWeb. The caller owns both
 * MutableStates, so writes made here also recompose any other readers.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BeachAccess
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.WorkspaceSheetContent(
    look: Look,
    ctx: Context,
    lite: MutableState<Boolean>,
    onWeb: (String) -> Unit,
    menu: MutableState<Boolean>,
) {
    Text(
        if (lite.value) "Lite: just Messages" else "Workspace",
        modifier = Modifier.padding(horizontal = 20.dp), color = look.ink,
        fontWeight = FontWeight.Bold, fontSize = 19.sp,
    )
    if (lite.value) {
        Text(
            "Switch to Pro for the whole workspace: projects, tasks, leave, the activity log and the rest.",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
            color = look.muted, fontSize = 14.sp,
        )
        SheetItem(Icons.Filled.Dashboard, "Switch to Pro") {
            // Clearing lite first makes this sheet recompose into the six-item Pro list. Mode.set
            // receives the same false value together with ctx.
            lite.value = false
            Mode.set(ctx, false)
            toast(ctx, "Pro: the whole workspace is in ☰")
        }
    } else {
        // Each triple holds the icon, the label and the key handed to onWeb, so a new section only
        // needs a new entry here.
        listOf(
            Triple(Icons.Filled.Dashboard, "The whole workspace", "home"),
            Triple(Icons.Filled.Checklist, "Projects and tasks", "projects"),
            Triple(Icons.Filled.EditNote, "Activity log", "worklog"),
            Triple(Icons.Filled.BeachAccess, "Leave", "leave"),
            Triple(Icons.Filled.CalendarMonth, "Calendar", "calendar"),
            Triple(Icons.Filled.People, "Employees", "employees"),
        ).forEach { (icon, label, key) ->
            SheetItem(icon, label) { menu.value = false; onWeb(key) }
        }
    }
    // Pads by the navigation bar inset plus 12dp so the last item clears the system bar.
    Spacer(Modifier.navigationBarsPadding().height(12.dp))
}

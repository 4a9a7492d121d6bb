/*
 * Builds the rows of the account bottom sheet as Compose content, reading the shared data snapshot
 * from d and reporting taps through the state flags and callbacks passed in. Most rows first set
 * account to false to close the sheet, then either call a callback or raise another sheet's flag,
 * such as notify or reminders. The appearance and download rows leave the sheet open. Suspending
 * work is started in scope so the click handler returns at once.
 */
package co.raldevio.workspace

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BrightnessAuto
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Content of the account bottom sheet shown from [HomeScreen]. */
internal class AccountSheetContent(
    private val ctx: Context,
    private val d: State<Data>,
    private val account: MutableState<Boolean>,
    private val notify: MutableState<Boolean>,
    private val reminders: MutableState<Boolean>,
    private val look: Look,
    private val onOpen: (String) -> Unit,
    private val onWeb: (String) -> Unit,
    private val onPro: () -> Unit,
    private val onUpdates: () -> Unit,
    private val onSignOut: () -> Unit,
    private val scope: CoroutineScope,
) {
    @Composable
    fun ColumnScope.Content() {
        // Header.
        Row(Modifier.padding(horizontal = 20.dp), Arrangement.Start, Alignment.CenterVertically) {
            // The avatar prefers the entry in people under my id and falls back to the me object
            // itself; it gets null when me is null.
            PersonAvatar(d.value.me?.let { d.value.people[it.id] ?: it }, 48)
            Column(Modifier.padding(start = 12.dp), Arrangement.Top, Alignment.Start) {
                // With no signed-in user the name line shows as empty text rather than failing.
                Text(d.value.me?.name ?: "", color = look.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Lite · just Messages", color = look.muted, fontSize = 13.sp)
            }
        }
        Spacer(Modifier.height(8.dp))
        SheetItem(Icons.Filled.Person, "My profile") {
            account.value = false; onWeb("profile")
        }
        SheetItem(Icons.Filled.Dashboard, "Switch to Pro (the whole workspace)") { account.value = false; onPro() }
        SheetItem(Icons.Filled.NotificationsActive, "Notifications and Telegram") {
            // Opening notifications is done by flag: the sheet closes and the notify state raises
            // the next sheet.
            account.value = false; notify.value = true
        }
        SheetItem(Icons.Filled.Bookmark, "Saved messages") {
            // The sheet is closed before the coroutine starts, so it hides while openSavedMessages
            // runs.
            account.value = false; scope.launch { openSavedMessages(d, onOpen) }
        }
        // The reminder count is read from storage each time this content recomposes, so the label
        // can lag until the next recomposition.
        SheetItem(Icons.Filled.Alarm, "Reminders (${Reminders.all(ctx).size})") {
            account.value = false; reminders.value = true
        }
        // Appearance: one row that cycles the theme mode on each tap.
        val appearance by Looks.mode.collectAsState()
        // Any mode other than "dark" or "light" falls through to the auto-brightness icon.
        val appearanceIcon = when (appearance) {
            "dark" -> Icons.Filled.DarkMode
            "light" -> Icons.Filled.LightMode
            else -> Icons.Filled.BrightnessAuto
        }
        // Because Looks.mode is collected as state above, the icon and label redraw in place after
        // each tap.
        SheetItem(appearanceIcon, "Appearance: ${Looks.name()} (tap to change)") { Looks.next(ctx) }
        // Mobile-data download preference.
        val onMobile = d.value.prefs.optBoolean("auto")
        // The flag is read from prefs at composition time, and toggleAutoDownload receives that
        // value.
        SheetItem(
            Icons.Filled.Download,
            "Download pictures on mobile data: ${if (onMobile) "On" else "Off (tap ⬇ on each)"}",
        ) { scope.launch { toggleAutoDownload(onMobile, ctx) } }
        SheetItem(Icons.Filled.SystemUpdate, "Check for updates (app 1.1.98)") {
            account.value = false; onUpdates()
        }
        // The red tint marks sign-out apart from the other rows.
        SheetItem(Icons.Filled.Logout, "Sign out", Color(0xFFB42318)) { account.value = false; onSignOut() }
        // navigationBarsPadding keeps the last row clear of the system navigation bar.
        Spacer(Modifier.navigationBarsPadding().height(12.dp))
    }
}

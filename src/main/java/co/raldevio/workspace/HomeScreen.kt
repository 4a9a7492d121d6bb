/*
 * Draws the Home screen: a header, the upload jobs, direct and group chats, then the other
 * channels grouped by team, plus every sheet Home can open. It collects Store.data, Notes.list and
 * Uploads.jobs as state, so the lists are rebuilt and re-sorted whenever any of them emits. Each
 * sheet is driven by its own remembered flag, or by the held chat id for chat actions: setting the
 * flag shows the sheet and dismissing clears it. The calendar flag instead replaces the whole
 * screen with CalendarScreen.
 */
package co.raldevio.workspace

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lite home: the header (account, ☰ workspace, Activity, ✎ new chat), queued uploads, then the chats
 * (pinned first, then latest activity) and the channels grouped by team. A long press opens the chat's actions.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onOpenChat: (String) -> Unit, onWeb: (String) -> Unit, onPro: () -> Unit, onCheck: () -> Unit, onSignOut: () -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val d = Store.data.collectAsState()
    val notes by Notes.list.collectAsState()
    val jobs by Uploads.jobs.collectAsState()
    // Non-null means the actions sheet is open for that chat id, and HomeHoldAction is what sets
    // it.
    val held = remember { mutableStateOf<String?>(null) }
    val account = remember { mutableStateOf(false) }
    val notify = remember { mutableStateOf(false) }
    val reminders = remember { mutableStateOf(false) }
    val menu = remember { mutableStateOf(false) }
    val activity = remember { mutableStateOf(false) }
    val newChat = remember { mutableStateOf(false) }
    // Read from Mode once when Home is first composed, then handed to the workspace sheet as
    // state.
    val lite = remember { mutableStateOf(Mode.lite(ctx)) }
    val calendar = remember { mutableStateOf(false) }
    // Keyed on the calendar capability, so the preload runs again once loadMe has set it (a cold start composes Home first).
    LaunchedEffect(Store.calendar.isNotEmpty()) { homeScreenLoad() }
    // Returning here skips the list and every sheet while the calendar shows; the remembered flags
    // survive, so closing the calendar brings Home back as it was.
    if (calendar.value) { CalendarScreen(onBack = { calendar.value = false }, onWeb = onWeb); return }

    val data = d.value
    // last feeds both the sort order and each row's preview and time.
    val last = Store.lastIn(data)
    // The pinned and mute preference lists are used for sorting and for the marks on each row.
    val pinned = Store.prefList("pinned", data)
    val muted = Store.prefList("mute", data)
    // The same comparator is used for the chats and for every team, built from the pinned list and
    // last; the cast only widens its type.
    val order = RecentActivityComparator(PinnedFirstComparator(pinned) as Comparator<Any?>, last)
    // Direct messages and groups go under Chats and everything else counts as a channel, so no
    // chat appears in both sections and row keys stay unique.
    val chats = data.chans.values.filter { it.kind == "dm" || it.group }.sortedWith(order)
    // A channel without a team field is grouped under the empty key, which later shows the plain
    // Channels heading.
    val teams = data.chans.values.filter { it.kind != "dm" && !it.group }.groupBy { it.raw.optString("team") }
        .map { (k, v) -> k to v.sortedWith(order) }.sortedWith(HomeTeamNameComparator(NoTeamFirstComparator()))
    val onOpen: (Chan) -> Unit = { onOpenChat(it.id) }

    Column(Modifier.fillMaxSize().background(look.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.clip(CircleShape).clickable { account.value = true }.semantics { contentDescription = "Account" }) {
                // Prefers my entry in people, falls back to me itself, and passes null when
                // data.me is null.
                PersonAvatar(data.me?.let { data.people[it.id] ?: it }, 36)
            }
            Text("Messages", Modifier.weight(1f).padding(start = 12.dp), color = look.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { activity.value = true }) {
                Box {
                    Icon(Icons.Filled.Notifications, "Activity", tint = look.ink)
                    // A missing unread field reads as 0, which hides the badge.
                    val n = notes.optInt("unread")
                    if (n > 0) Text(
                        "$n", Modifier.align(Alignment.TopEnd).clip(CircleShape).background(orange).padding(horizontal = 4.dp),
                        color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                    )
                }
            }
            IconButton(onClick = { newChat.value = true }) { Icon(Icons.Filled.Edit, "New chat", tint = look.ink) }
            IconButton(onClick = { menu.value = true }) { Icon(Icons.Filled.Menu, "Workspace", tint = look.ink) }
        }
        LazyColumn(Modifier.fillMaxWidth().weight(1f).padding(horizontal = 12.dp)) {
            // The loading bar receives the State d, not the data snapshot.
            item { LoadingBarItem(d)(this) }
            // There is one row per upload job, placed above the chats.
            items(jobs.size) { i -> UploadItemContent(jobs)(this, i) }
            // The last argument is a section index: 0 for Chats, then 1 and up for channels.
            item { SectionHeaderItem("Chats", look, 0)(this) }
            // true selects the chats empty state, and false selects the channels one further down.
            if (chats.isEmpty()) item { EmptyStateItem(true, look) }
            // Keys are chat ids, and the cast gives the key function the non-null result type that
            // items expects.
            items(chats.size, key = HomeItemKey({ _, c -> c.id }, chats) as (Int) -> Any, contentType = HomeItemType(chats)) { i ->
                HomeChatItemContent(chats, chats, look, last, pinned, muted, onOpen, d, held).invoke(this, i)
            }
            // With no channels at all, a Channels header and its empty state still appear.
            if (teams.isEmpty()) {
                item { SectionHeaderItem("Channels", look, 1)(this) }
                item { EmptyStateItem(false, look) }
            }
            // Team t gets header index t+1, so the first team shares index 1 with the
            // empty-channels header; the two never show together.
            teams.forEachIndexed { t, (k, list) ->
                item { SectionHeaderItem(if (k.isEmpty()) "Channels" else teamName(k), look, t + 1)(this) }
                items(list.size, key = HomeItemKey({ _, c -> c.id }, list) as (Int) -> Any, contentType = HomeItemType(list)) { i ->
                    HomeChatItemContent(list, list, look, last, pinned, muted, onOpen, d, held).invoke(this, i)
                }
            }
        }
    }

    // data.chans[id] can be null if the chat has left data since the hold; the sheet still
    // receives the id.
    held.value?.let { id ->
        ModalBottomSheet(onDismissRequest = { held.value = null }, containerColor = look.card) {
            ChatActionsSheetContent(data.chans[id], data, look, id, ctx, scope, held)
        }
    }
    if (account.value) ModalBottomSheet(onDismissRequest = { account.value = false }, containerColor = look.card) {
        // The account sheet receives the notify and reminders flags so it can raise those sheets,
        // which are opened here rather than inside it.
        with(AccountSheetContent(ctx, d, account, notify, reminders, look, onOpenChat, onWeb, onPro, onCheck, onSignOut, scope)) { Content() }
    }
    if (notify.value) NotifySheet { notify.value = false }
    if (reminders.value) ModalBottomSheet(onDismissRequest = { reminders.value = false }, containerColor = look.card) {
        RemindersSheetContent(look, ctx, onOpenChat, reminders).invoke(this)
    }
    if (menu.value) ModalBottomSheet(onDismissRequest = { menu.value = false }, containerColor = look.card) {
        // The calendar key switches Home to CalendarScreen, and any other key is passed to onWeb.
        WorkspaceSheetContent(look, ctx, lite, { if (it == "calendar") calendar.value = true else onWeb(it) }, menu)
    }
    // ActivitySheet builds its own ModalBottomSheet, so it is not wrapped here.
    if (activity.value) ActivitySheet({ activity.value = false }, onOpenChat, onWeb)
    if (newChat.value) NewChatSheet(d, { newChat.value = false }, onOpenChat)
}

package co.raldevio.workspace

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The calendar: a week of days (DayItemContent) or the upcoming list (CalList*), a day drilled into,
 * the event sheet, the meeting editor and the calendar accounts. Every time is in ADDIS.
 */
@Suppress("UNCHECKED_CAST")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CalendarScreen(onBack: () -> Unit, onWeb: (String) -> Unit) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val all by Cal.events.collectAsState()
    val error by Cal.error.collectAsState()
    val loading by Cal.loading.collectAsState()
    val now = remember { ZonedDateTime.now(ADDIS) }
    val today = now.toLocalDate()
    val viewMode = remember { mutableStateOf(CalendarView.WEEK) }
    val lastNonDay = remember { mutableStateOf<CalendarView?>(null) }
    val drillDays = remember { mutableStateOf(emptySet<String>()) }
    val shownWeek = remember { mutableStateOf<CalendarWeek?>(null) }
    val searchOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val newSpan = remember { mutableStateOf<Pair<CalendarSlot, CalendarSlot>?>(null) }
    val dragSelected = remember { mutableStateOf<Set<String>?>(null) }
    val sheetEvent = remember { mutableStateOf<Ev?>(null) }
    val expandedChips = remember { mutableStateOf(emptySet<String>()) }
    val focusedEventId = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<Ev?>(null) }
    val accountsOpen = remember { mutableStateOf(false) }
    val week = shownWeek.value ?: CalendarWeek.of(today)

    // The list loads the same window as the home screen's preload; the week and its days load that week.
    LaunchedEffect(viewMode.value == CalendarView.LIST, week) {
        if (viewMode.value == CalendarView.LIST) Cal.load(now.minusHours(1L), now.plusDays(45L))
        else Cal.load(week.start.atStartOfDay(ADDIS), week.start.plusDays(7L).atStartOfDay(ADDIS))
    }
    BackHandler {
        if (viewMode.value == CalendarView.DAY) viewMode.value = lastNonDay.value ?: CalendarView.WEEK else onBack()
    }

    // A new meeting (its span picked) or an event being edited takes the whole screen.
    if (newSpan.value != null || editing.value != null) {
        MeetingEditor(editing.value, newSpan.value, scope, onClose = { editing.value = null; newSpan.value = null }) { st ->
            editing.value = null; newSpan.value = null
            val w = CalendarWeek.of(st.toLocalDate())
            if (viewMode.value != CalendarView.LIST && w != week) shownWeek.value = w
            else scope.launch { reloadCalendar() }
        }
        return
    }

    val q = query.value.trim()
    val events = if (searchOpen.value && q.isNotEmpty()) all.filter { it.title.contains(q, ignoreCase = true) } else all
    val onOpen: (Ev) -> Unit = { ev ->
        CalendarEventAction(ctx, scope, viewMode, drillDays, shownWeek, searchOpen, newSpan, dragSelected, ev,
            { sheetEvent.value = it }, sheetEvent, expandedChips, focusedEventId, lastNonDay).invoke()
    }
    val onDay: (LocalDate) -> Unit = { day ->
        if (viewMode.value != CalendarView.DAY) lastNonDay.value = viewMode.value
        drillDays.value = setOf(day.toString())
        viewMode.value = CalendarView.DAY
    }

    Column(Modifier.fillMaxSize().background(look.page).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { if (viewMode.value == CalendarView.DAY) viewMode.value = lastNonDay.value ?: CalendarView.WEEK else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = look.ink)
            }
            Text("Calendar", Modifier.weight(1f), color = look.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = { searchOpen.value = !searchOpen.value }) { Icon(Icons.Filled.Search, "Search", tint = look.ink) }
            IconButton(onClick = { accountsOpen.value = true }) { Icon(Icons.Filled.Sync, "Calendar accounts", tint = look.ink) }
            IconButton(onClick = {
                // The next whole hour, for an hour, on the day shown (today in the week or the list).
                val day = drillDays.value.firstOrNull()?.takeIf { viewMode.value == CalendarView.DAY }?.let(LocalDate::parse) ?: today
                val start = ZonedDateTime.now(ADDIS).toLocalTime().truncatedTo(ChronoUnit.HOURS).plusHours(1L)
                newSpan.value = CalendarSlot(day, start) to CalendarSlot(day, start.plusHours(1L).takeIf { it > start } ?: LocalTime.of(23, 59))
            }) { Icon(Icons.Filled.Add, "New meeting", tint = look.ink) }
        }
        if (searchOpen.value) OutlinedTextField(query.value, { query.value = it }, Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            label = { Text("Search meetings") }, singleLine = true)
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = { viewMode.value = CalendarView.WEEK }) {
                Text("Week", color = if (viewMode.value == CalendarView.WEEK) orange else look.muted)
            }
            TextButton(onClick = { viewMode.value = CalendarView.LIST }) {
                Text("Upcoming", color = if (viewMode.value == CalendarView.LIST) orange else look.muted)
            }
            if (viewMode.value == CalendarView.WEEK) {
                Text(week.start.format(DateTimeFormatter.ofPattern("d MMM", Locale.US)) + " – " +
                        week.start.plusDays(6L).format(DateTimeFormatter.ofPattern("d MMM", Locale.US)),
                    Modifier.weight(1f), color = look.ink, fontSize = 14.sp)
                TextButton(onClick = { shownWeek.value = CalendarWeek(week.start.minusWeeks(1L)) }) { Text("‹", color = look.ink) }
                TextButton(onClick = { shownWeek.value = null }) { Text("Today", color = look.ink) }
                TextButton(onClick = { shownWeek.value = CalendarWeek(week.start.plusWeeks(1L)) }) { Text("›", color = look.ink) }
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = orange)
        if (error.isNotEmpty()) Text(error, Modifier.padding(horizontal = 16.dp), color = look.muted, fontSize = 13.sp)
        LazyColumn(Modifier.fillMaxWidth().weight(1f), contentPadding = PaddingValues(horizontal = 12.dp)) {
            when (viewMode.value) {
                CalendarView.LIST -> {
                    // Today's meetings, then the later ones; the cancelled ones don't show.
                    val live = events.filter { !it.cancelled && it.end > now }.sortedWith(EventStartComparator())
                    val soon = live.filter { it.start.toLocalDate() <= today }
                    val later = live.filter { it.start.toLocalDate() > today }
                    if (live.isEmpty()) item { CalListEmptyItem(look) }
                    items(soon.size, key = CalListKeyAt({ it.id }, soon), contentType = CalListTypeAt({ "ev" }, soon)) { i ->
                        CalListItem(soon, now, onOpen, i)
                    }
                    items(later.size, key = CalListKeyAt({ it.id }, later), contentType = CalListTypeAt({ "ev" }, later)) { i ->
                        CalListItem(later, now, onOpen, i)
                    }
                    item { CalListWebButton(onWeb) }
                }
                CalendarView.WEEK -> {
                    val days = week.days
                    items(days.size, key = DaysKeyAt({ it.toString() }, days) as (Int) -> Any,
                        contentType = DaysContentTypeAt({ "day" }, days)) { i ->
                        DayItemContent(days, events, look, onDay, today, onOpen)(this, i)
                    }
                }
                CalendarView.DAY -> {
                    val days = drillDays.value.map(LocalDate::parse).sorted()
                    items(days.size, key = DaysKeyAt({ it.toString() }, days) as (Int) -> Any,
                        contentType = DaysContentTypeAt({ "day" }, days)) { i ->
                        DayItemContent(days, events, look, onDay, today, onOpen)(this, i)
                    }
                    item {
                        TextButton(onClick = DayClick({ day -> newSpan.value = CalendarSlot(day, LocalTime.of(9, 0)) to CalendarSlot(day, LocalTime.of(10, 0)) },
                            days.firstOrNull() ?: today), Modifier.padding(horizontal = 8.dp)) { Text("New meeting on this day", color = orange) }
                    }
                }
            }
        }
    }

    sheetEvent.value?.let { e ->
        EventSheet(e, scope, onDismiss = { sheetEvent.value = null }) { editing.value = it; sheetEvent.value = null }
    }
    if (accountsOpen.value) ConnectSheet(scope) { accountsOpen.value = false }
}

/**
 * The sheet of one event (EventSheetContent) with the cancel confirmation. scope must outlive the sheet
 * (the answer and the cancel reload the calendar after it closes). Without onEdit, "Edit" opens the
 * meeting editor in a sheet of its own.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventSheet(e: Ev, scope: CoroutineScope, onDismiss: () -> Unit, onEdit: ((Ev) -> Unit)? = null) {
    val look = LocalLook.current
    val ctx = LocalContext.current
    val d = Store.data.collectAsState()
    val cancelling = remember { mutableStateOf(false) }
    val editing = remember { mutableStateOf(false) }
    if (editing.value) {
        ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = look.page) {
            MeetingEditor(e, null, scope, onClose = onDismiss) { onDismiss(); scope.launch { reloadCalendar() } }
        }
        return
    }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = look.card) {
        EventSheetContent(e, look, ctx, d, scope, onDismiss, { if (onEdit != null) onEdit(e) else editing.value = true }, cancelling)
    }
    if (cancelling.value) AlertDialog(
        onDismissRequest = { cancelling.value = false },
        title = { Text("Cancel this meeting?") },
        text = { Text("Everyone invited is told.") },
        confirmButton = { TextButton(onClick = { cancelling.value = false; scope.launch { cancelEvent(e, ctx, onDismiss) } }) { Text("Cancel meeting") } },
        dismissButton = { TextButton(onClick = { cancelling.value = false }) { Text("Keep") } },
    )
}

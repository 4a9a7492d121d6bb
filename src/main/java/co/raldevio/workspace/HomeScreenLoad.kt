package co.raldevio.workspace

import java.time.ZonedDateTime

// Loads notes, then the calendar's events when a calendar is set and none are loaded yet.
suspend fun homeScreenLoad() {
    Notes.load()
    if (Store.calendar.length > 0 && Cal.events.value.isEmpty()) {
        val now = ZonedDateTime.now(ADDIS)
        // Loads a window from one hour ago to 45 days ahead, in ADDIS time.
        Cal.load(now.minusHours(1L), now.plusDays(45L))
    }
}

package co.raldevio.workspace

import java.time.ZonedDateTime

/** One event on the calendar. */
data class Ev(val id: String, val title: String, val start: ZonedDateTime,
              val end: ZonedDateTime, val allDay: Boolean, val location: String,
              val link: String, val notes: String, val organizer: Int,
              val attendees: List<Int>, val rsvp: Map<Int, String>, val mine: Boolean,
              val you: String, val cancelled: Boolean, val own: Boolean = false)

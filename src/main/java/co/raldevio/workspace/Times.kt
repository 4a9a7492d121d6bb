package co.raldevio.workspace

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The workspace's zone: every time the app shows is in it. */
val ADDIS: ZoneId = ZoneId.of("Africa/Addis_Ababa")

private fun zoned(iso: String): ZonedDateTime? = try { Instant.parse(iso).atZone(ADDIS) } catch (_: Exception) { null }

/** "14:05". */
fun clockOf(iso: String): String = zoned(iso)?.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US)) ?: ""

/** "3 Jun", with the year when it isn't this year. */
fun timeOf(iso: String): String {
    val t = zoned(iso) ?: return ""
    val pattern = if (t.year == ZonedDateTime.now(ADDIS).year) "d MMM" else "d MMM yyyy"
    return t.format(DateTimeFormatter.ofPattern(pattern, Locale.US))
}

/** The day a message belongs to: "Today", "Yesterday" or "Mon, 3 Jun". */
fun dayOf(iso: String): String {
    val t = zoned(iso) ?: return ""
    val today = ZonedDateTime.now(ADDIS).toLocalDate()
    return when (t.toLocalDate()) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> t.format(DateTimeFormatter.ofPattern(if (t.year == today.year) "EEE, d MMM" else "EEE, d MMM yyyy", Locale.US))
    }
}

/*
 * Holds calendar state as observable flows and fills it from the server's calendar endpoint for a
 * time range. load fetches team and personal events, maps them into Ev values, and publishes them
 * along with the error and loading flags. It remembers the last loaded range, so a repeat call
 * skips the fetch and reload can force a refresh of that range. busy separately queries busy
 * blocks for the given people over one day. All times are parsed from instant strings into the
 * ADDIS zone.
 */
package co.raldevio.workspace

import android.net.Uri
import java.time.Instant
import java.time.LocalDate
import java.time.ZonedDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Events (team + my own), fetched for the requested range. */
object Cal {
    val events = MutableStateFlow<List<Ev>>(emptyList())
    val error = MutableStateFlow("")
    val loading = MutableStateFlow(false)
    /**
     * Last successfully loaded range; it is set only after a fetch succeeds, so a failed load
     * leaves the previous range in place.
     */
    private var range: Pair<ZonedDateTime, ZonedDateTime>? = null

    private fun parseTime(s: String): ZonedDateTime = Instant.parse(s).atZone(ADDIS)

    /**
     * Throws if start or end is missing or is not an ISO instant, and each rsvp key must be a
     * numeric string or toInt throws.
     */
    fun ev(o: JSONObject): Ev {
        val att = o.optJSONArray("attendees") ?: JSONArray()
        val rsvp = o.optJSONObject("rsvp") ?: JSONObject()
        return Ev(
            o.optString("id"),
            o.optString("title"),
            parseTime(o.getString("start")),
            parseTime(o.getString("end")),
            o.optBoolean("allDay"),
            o.optString("location"),
            o.optString("link"),
            o.optString("notes"),
            o.optInt("organizer"),
            (0 until att.length()).map { att.optInt(it) },
            buildMap { rsvp.keys().forEach { k -> put(k.toInt(), rsvp.optString(k)) } },
            o.optBoolean("mine"),
            o.optString("you"),
            o.optBoolean("cancelled"),
        )
    }

    /**
     * Both bounds are sent as UTC instants and percent-encoded.
     */
    private fun rangeQuery(from: ZonedDateTime, to: ZonedDateTime): String {
        return "from=" + Uri.encode(from.toInstant().toString()) +
                "&to=" + Uri.encode(to.toInstant().toString())
    }

    suspend fun load(from: ZonedDateTime, to: ZonedDateTime, force: Boolean = false) {
        // The cache check also needs a non-empty list, so a range whose result was empty is always
        // fetched again.
        if (!force && range == from to to && events.value.isNotEmpty()) return
        loading.value = true
        try {
            val res = Net.get("/api/calendar?" + rangeQuery(from, to))
            val team = res.optJSONArray("events") ?: JSONArray()
            val mine = res.optJSONArray("personal") ?: JSONArray()
            // A team event that fails to parse aborts the whole load through the outer catch and
            // leaves events unchanged.
            val all = (0 until team.length()).map { ev(team.getJSONObject(it)) }.toMutableList()
            // Personal entries that fail to parse are skipped.
            all += (0 until mine.length()).mapNotNull { i ->
                val s = mine.getJSONObject(i)
                try {
                    // Ids come from the entry's position in the personal array, so the third entry
                    // becomes own2.
                    Ev(
                        "own$i", s.optString("t"),
                        parseTime(s.getString("s")),
                        parseTime(s.getString("e")),
                        s.optBoolean("a"),
                        "", "", "", 0, emptyList(), emptyMap(),
                        false, "yes", false, true,
                    )
                } catch (e: Exception) { null }
            }
            events.value = all
            range = from to to
            error.value = ""
        } catch (e: kotlinx.coroutines.CancellationException) {
            // Rethrown so that cancelling the coroutine is not reported as a load error.
            throw e
        } catch (e: Exception) {
            error.value = e.message ?: "Couldn't load the calendar."
        } finally { loading.value = false }
    }

    suspend fun reload() {
        // Does nothing until a load has succeeded.
        range?.let { load(it.first, it.second, force = true) }
    }

    /** Busy blocks (start to end) for people on one day. */
    suspend fun busy(day: LocalDate, people: Collection<Int>): Map<Int, List<Pair<ZonedDateTime, ZonedDateTime>>> {
        if (people.isEmpty()) return emptyMap()
        val from = day.atStartOfDay(ADDIS)
        val to = from.plusDays(1)
        // For example, people 3 and 7 add "&people=3,7".
        val q = rangeQuery(from, to) + "&people=" + people.joinToString(",")
        val res = Net.get("/api/calendar?$q")
        val busy = res.optJSONObject("busy") ?: JSONObject()
        // Every requested id gets an entry, empty when the response has no array for it; unlike
        // load, network and parse errors reach the caller.
        return people.associateWith { id ->
            val arr = busy.optJSONArray(id.toString())
            if (arr == null) emptyList() else (0 until arr.length()).map { i ->
                val seg = arr.getJSONObject(i)
                parseTime(seg.getString("s")) to parseTime(seg.getString("e"))
            }
        }
    }
}

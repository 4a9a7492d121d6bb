package co.raldevio.workspace

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import java.time.ZonedDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The calendar (J26-J28): Home ☰ → Calendar, against the stand-in server. Amara (id 1) uses the app; Bekele (id 2) acts on the server. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }
    private val today = ZonedDateTime.now(ADDIS).toLocalDate()

    private fun at(h: Int, m: Int = 0) = today.atTime(h, m).atZone(ADDIS).toInstant().toString()

    /** Bekele books a meeting today at h:00 with Amara. */
    private fun invite(title: String, h: Int): String = bekele.post("/api/calendar/events", JSONObject().put("title", title)
        .put("start", at(h)).put("end", at(h, 45)).put("attendees", JSONArray(listOf(1)))).getString("id")

    /** Amara signed in; Lite lists the workspace once switched to Pro. */
    private fun openCalendar(): Activity {
        StandIn.signIn(ApplicationProvider.getApplicationContext())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Home preloads the coming 45 days (the seed's "Launch review" is among them); let it land before the week loads.
        StandIn.waitFor("the home preload") { Cal.events.value.isNotEmpty() && !Cal.loading.value }
        StandIn.click(a, "Workspace")
        StandIn.click(a, "Switch to Pro")
        StandIn.click(a, "Calendar")
        StandIn.see(a, "Upcoming")
        return a
    }

    @Test fun theWeekShowsTheServersEventsInOrder() {
        invite("Late sync", 16)
        invite("Early sync", 9)
        val a = openCalendar()
        StandIn.see(a, "Late sync")
        val t = StandIn.texts(a)
        assertTrue(t.toString(), t.indexOf("Early sync") in 0 until t.indexOf("Late sync"))
    }

    @Test fun anRsvpReachesTheServer() {
        val id = invite("Budget talk", 15)
        val a = openCalendar()
        StandIn.click(a, "Budget talk")
        StandIn.click(a, "Maybe")
        StandIn.waitFor("Amara's answer on the server") {
            bekele.get("/api/calendar/events/$id").getJSONObject("event").getJSONObject("rsvp").optString("1") == "maybe"
        }
    }

    @Test fun anAnswerToACancelledEventKeepsTheSheetAndSaysWhy() {
        val id = invite("Old plan", 14)
        val a = openCalendar()
        StandIn.click(a, "Old plan")
        StandIn.see(a, "Going?")
        bekele.delete("/api/calendar/events/$id")
        StandIn.click(a, "Yes")
        StandIn.waitFor("the server's reason") { ShadowToast.getTextOfLatestToast() == "That event was cancelled." }
        StandIn.see(a, "Going?")
    }

    @Test fun aMeetingSavedWithAttendeesAppearsInTheList() {
        val a = openCalendar()
        StandIn.click(a, "New meeting")
        StandIn.type(a, "Title", "Hiring plan")
        StandIn.type(a, "Add people", "Bek")
        StandIn.click(a, "Bekele Girma")
        StandIn.see(a, "Remove")
        StandIn.click(a, "Save")
        StandIn.waitFor("the editor closed") { StandIn.texts(a).none { it.contains("Add people") } }
        StandIn.see(a, "Hiring plan")
        val evs = bekele.get("/api/calendar?from=${at(0)}&to=${today.plusDays(1).atStartOfDay(ADDIS).toInstant()}").getJSONArray("events")
        val e = (0 until evs.length()).map { evs.getJSONObject(it) }.single { it.getString("title") == "Hiring plan" }
        assertEquals("[2]", e.getJSONArray("attendees").toString())
    }

    @Test fun anAccountDisconnectedLeavesTheList() {
        val amara = StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS)
        amara.post("/api/calendar/apple", JSONObject().put("appleId", "amara@icloud.example").put("password", "abcd-efgh-ijkl"))
        val a = openCalendar()
        StandIn.click(a, "Calendar accounts")
        StandIn.see(a, "amara@icloud.example")
        StandIn.click(a, "Disconnect")
        StandIn.see(a, "Connect Apple iCloud")
        assertTrue(StandIn.texts(a).none { it.contains("amara@icloud.example") })
        assertEquals(0, amara.get("/api/calendar/accounts").getJSONArray("accounts").length())
    }
}

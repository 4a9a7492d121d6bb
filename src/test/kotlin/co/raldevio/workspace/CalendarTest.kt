/*
 * Checks the calendar screens under Robolectric. Each class opens the calendar with openCalendar,
 * while the bekele session books, reads or deletes events directly on the server. Event times come
 * from at, which turns an hour of today in the ADDIS zone into an ISO instant string. invite books
 * a 45-minute slot with user 1 as the only attendee and returns the event id. openCalendar waits
 * for the Home preload in Cal to finish before it navigates, so the week's load does not overlap
 * it.
 */
package co.raldevio.workspace

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import co.raldevio.workspace.StandIn.click
import co.raldevio.workspace.StandIn.see
import co.raldevio.workspace.StandIn.texts
import co.raldevio.workspace.StandIn.type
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

/*
 * The calendar (J26-J28): Home ☰ → Calendar, against the stand-in server; one test per class. Amara (id 1) uses the app;
 * Bekele (id 2) acts on the server.
 */
private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }
/**
 * Today's date in the ADDIS zone; every event time in this file is built from it.
 */
private val today = ZonedDateTime.now(ADDIS).toLocalDate()

/**
 * at(9) gives today at 09:00 in ADDIS as an Instant string, and at(9, 45) gives the same day at
 * 09:45.
 */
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
    // The Calendar entry is reached through the Workspace menu, and only after the switch to Pro.
    click(a, "Workspace")
    click(a, "Switch to Pro")
    click(a, "Calendar")
    see(a, "Upcoming")
    return a
}

@RunWith(RobolectricTestRunner::class)
class CalendarWeekTest {
    @Test fun theWeekShowsTheServersEventsInOrder() {
        // Late sync is booked first and Early sync second, so the order on screen must come from
        // the start times and not from the creation order.
        invite("Late sync", 16)
        invite("Early sync", 9)
        val a = openCalendar()
        see(a, "Late sync")
        val t = texts(a)
        // Passes only if Early sync is present and appears somewhere before Late sync in the
        // screen's texts.
        assertTrue(t.toString(), t.indexOf("Early sync") in 0 until t.indexOf("Late sync"))
    }
}

@RunWith(RobolectricTestRunner::class)
class CalendarRsvpTest {
    @Test fun anRsvpReachesTheServer() {
        val id = invite("Budget talk", 15)
        val a = openCalendar()
        click(a, "Budget talk")
        click(a, "Maybe")
        StandIn.waitFor("Amara's answer on the server") {
            // The rsvp object keys answers by user id, so key "1" holds the signed-in user's
            // answer.
            bekele.get("/api/calendar/events/$id").getJSONObject("event").getJSONObject("rsvp").optString("1") == "maybe"
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class CalendarCancelledTest {
    @Test fun anAnswerToACancelledEventKeepsTheSheetAndSaysWhy() {
        val id = invite("Old plan", 14)
        val a = openCalendar()
        click(a, "Old plan")
        see(a, "Going?")
        // The event is deleted after its sheet is open, so the tap on Yes answers an event that no
        // longer exists.
        bekele.delete("/api/calendar/events/$id")
        click(a, "Yes")
        StandIn.waitFor("the server's reason") { ShadowToast.getTextOfLatestToast() == "That event was cancelled." }
        // The sheet must still be showing after the server refuses the answer.
        see(a, "Going?")
    }
}

@RunWith(RobolectricTestRunner::class)
class CalendarMeetingTest {
    @Test fun aMeetingSavedWithAttendeesAppearsInTheList() {
        val a = openCalendar()
        click(a, "New meeting")
        type(a, "Title", "Hiring plan")
        type(a, "Add people", "Bek")
        click(a, "Bekele Girma")
        see(a, "Remove")
        click(a, "Save")
        StandIn.waitFor("the editor closed") { texts(a).none { it.contains("Add people") } }
        see(a, "Hiring plan")
        // Lists the server's events from today at 00:00 to the start of tomorrow, both in ADDIS.
        val evs = bekele.get("/api/calendar?from=${at(0)}&to=${today.plusDays(1).atStartOfDay(ADDIS).toInstant()}").getJSONArray("events")
        val e = (0 until evs.length()).map { evs.getJSONObject(it) }.single { it.getString("title") == "Hiring plan" }
        // Only the added person, id 2, is listed as an attendee; the creator, id 1, is not.
        assertEquals("[2]", e.getJSONArray("attendees").toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class CalendarAccountTest {
    @Test fun anAccountDisconnectedLeavesTheList() {
        val amara = StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS)
        // An Apple account is connected on the server before the app opens, so the accounts list
        // starts with one entry.
        amara.post("/api/calendar/apple", JSONObject().put("appleId", "amara@icloud.example").put("password", "abcd-efgh-ijkl"))
        val a = openCalendar()
        click(a, "Calendar accounts")
        see(a, "amara@icloud.example")
        click(a, "Disconnect")
        see(a, "Connect Apple iCloud")
        assertTrue(texts(a).none { it.contains("amara@icloud.example") })
        // The server must report no accounts left after Disconnect.
        assertEquals(0, amara.get("/api/calendar/accounts").getJSONArray("accounts").length())
    }
}

/*
 * Drives MainActivity's home screen through StandIn's semantics helpers while members with their
 * own HTTP sessions change the server, then checks both the screen and what the server holds.
 * Every test first calls home(), which signs the app in, rewrites the chatprefs document with the
 * wanted pins and no mutes, builds the activity and waits until the chat list and Store's pinned
 * list have caught up, so each test starts from known prefs. prefs() reads them back with a
 * separate session, so assertions see what reached the server rather than what the screen shows.
 */
package co.raldevio.workspace

import android.app.Activity
import androidx.test.core.app.ApplicationProvider
import co.raldevio.workspace.StandIn.click
import co.raldevio.workspace.StandIn.longClick
import co.raldevio.workspace.StandIn.see
import co.raldevio.workspace.StandIn.texts
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/*
 * Home (J5-J10) from MainActivity, signed in as Amara (id 1) in Lite mode, against the stand-in server; one test per class.
 * Amara's chats: "Bekele Girma" (dm-1-2, her own message last), "Launch crew" (2 unread); channels "General" (1 unread), "Sales".
 */
private val amara by lazy { StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS) }
/**
 * Posts as a second member, so messages arrive from someone other than the signed-in user.
 */
private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

/**
 * Its arrays are compared as JSON strings, so both the order and the exact ids count.
 */
private fun prefs() = amara.get("/api/chat/me?full=1").getJSONObject("prefs")

/** Home with the server's chats on it; Amara's pins start as given. */
private fun home(pinned: List<String> = emptyList()): MainActivity {
    StandIn.signIn(ApplicationProvider.getApplicationContext())
    // Written before the activity is built, so the first sync brings exactly these pins; mute is
    // emptied too, so no earlier state is carried in.
    amara.put("/api/docs/chatprefs/1", JSONObject().put("pinned", JSONArray(pinned)).put("mute", JSONArray()))
    val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    see(a, "Launch crew")
    // Waits for Store to hold the same pinned list, so a pin action taken next starts from this
    // list.
    StandIn.waitFor("the prefs") { Store.prefList("pinned") == pinned }
    return a
}

/**
 * Only the latest toast counts, and the timeout message names whatever toast was last shown.
 */
private fun toast(s: String) =
    StandIn.waitFor("the toast \"$s\" (have ${ShadowToast.getTextOfLatestToast()})") { ShadowToast.getTextOfLatestToast() == s }

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h3000dp") // a tall screen lays out every row
class HomeListTest {
    @Test fun theListShowsTheServersChatsInOrderWithUnreadCounts() {
        // Sent before home(), so this becomes the DM row's last message and counts as unread.
        bekele.post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "Are you free at 3?"))
        val a = home()
        see(a, "Are you free at 3?")
        see(a, "Sales")
        val t = texts(a)
        // Gives each title's index in screen order; the list equals its sorted copy only when the
        // rows appear in this order, e.g. [0, 3, 5, 7] passes but [3, 0, 5, 7] fails.
        val rows = listOf("Bekele Girma", "Launch crew", "General", "Sales").map { t.indexOf(it) }
        assertEquals(t.toString(), rows.sorted(), rows)
        // The row's unread count follows its last message.
        assertEquals("1", t[t.indexOf("Are you free at 3?") + 1])
    }
}

@RunWith(RobolectricTestRunner::class)
class HomePinMuteTest {
    @Test fun pinAndMuteReachTheServersChatprefs() {
        val a = home()
        longClick(a, "Launch crew")
        click(a, "Pin to the top")
        // grp-launch is the id the pinned array must hold once the menu's pin reaches the server.
        StandIn.waitFor("the pin on the server") { prefs().optJSONArray("pinned")?.toString() == "[\"grp-launch\"]" }
        // Pinned first: Launch crew now comes before Bekele.
        StandIn.waitFor("the pinned row on top") { texts(a).let { it.indexOf("Launch crew") in 0 until it.indexOf("Bekele Girma") } }
        longClick(a, "Launch crew")
        click(a, "Mute")
        StandIn.waitFor("the mute on the server") { prefs().optJSONArray("mute")?.toString() == "[\"grp-launch\"]" }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeSixthPinTest {
    @Test fun aSixthPinIsRefused() {
        // Five ids fill the list, and x1 and x2 match none of the chats named above.
        val five = listOf("dm-1-2", "grp-launch", "sales", "x1", "x2")
        val a = home(five)
        longClick(a, "General")
        click(a, "Pin to the top")
        toast("You can pin up to 5 chats.")
        // The server's list is still these five ids, in the same order.
        assertEquals(JSONArray(five).toString(), prefs().getJSONArray("pinned").toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeNoteLinkTest {
    @Test fun aNotesLinkOpensItsChat() {
        // mentions carries id 1, the signed-in user's id, which puts a mention note under
        // Activity.
        bekele.post("/api/chat/send", JSONObject().put("channel", "grp-launch").put("body", "@Amara Tesfaye the build is up").put("mentions", JSONArray().put(1)))
        val a = home()
        click(a, "Activity")
        click(a, "Bekele Girma mentioned you in Launch crew")
        StandIn.waitFor("the chat open") { a.openChat == "grp-launch" }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomeNewDmTest {
    @Test fun aNewDirectMessageAppearsOnTheServer() {
        val a = home()
        click(a, "New chat")
        click(a, "Chen Li")
        click(a, "Message Chen Li")
        // Quoting the id keeps a longer id such as "dm-1-30" from matching.
        StandIn.waitFor("dm-1-3 on the server") {
            amara.get("/api/sync?since=0&only=channels").getJSONArray("changes").toString().contains("\"dm-1-3\"")
        }
        StandIn.waitFor("the chat open") { a.openChat == "dm-1-3" }
    }
}

@RunWith(RobolectricTestRunner::class)
class HomePushTestTest {
    @Test fun thePushTestReportsThePhonesCount() {
        // One token is registered before home(), so the test push reaches exactly one phone.
        amara.post("/api/push/register", JSONObject().put("token", "phone-of-amara"))
        val a = home()
        click(a, "Account")
        click(a, "Notifications and Telegram")
        click(a, "Send a test notification")
        toast("Sent to 1 phone")
        // The log row begins with this lower-case text and may go on, hence startsWith.
        StandIn.waitFor("the test in the log") { texts(a).any { it.startsWith("sent to 1 phone") } }
    }
}

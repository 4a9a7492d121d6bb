package co.raldevio.workspace

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Home (J5-J10) from MainActivity, signed in as Amara (id 1) in Lite mode, against the stand-in server.
 * Amara's chats: "Bekele Girma" (dm-1-2, her own message last), "Launch crew" (2 unread); channels "General" (1 unread), "Sales".
 */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val amara by lazy { StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS) }
    private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

    private fun prefs() = amara.get("/api/chat/me?full=1").getJSONObject("prefs")
    private fun chans() = amara.get("/api/sync?since=0&only=channels").getJSONArray("changes").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

    /** Home with the server's chats on it; prefs (pins, mutes) start as given. */
    private fun home(pinned: List<String> = emptyList()): MainActivity {
        StandIn.signIn(ApplicationProvider.getApplicationContext())
        amara.put("/api/docs/chatprefs/1", JSONObject().put("pinned", JSONArray(pinned)).put("mute", JSONArray()))
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        see("Launch crew")
        StandIn.waitFor("the prefs") { Store.prefList("pinned") == pinned }
        return a
    }

    // Sheets live in windows of their own, so these look at every window, not only the activity's.
    private fun roots(v: View): List<ViewRootForTest> = when (v) {
        is ViewRootForTest -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { roots(v.getChildAt(it)) }
        else -> emptyList()
    }
    @Suppress("UNCHECKED_CAST")
    private fun nodes(): List<SemanticsNode> {
        val g = Class.forName("android.view.WindowManagerGlobal")
        val views = g.getDeclaredField("mViews").apply { isAccessible = true }.get(g.getMethod("getInstance").invoke(null)) as List<View>
        return views.toList().flatMap { roots(it) }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }
    }
    private fun SemanticsNode.words() = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    private fun texts() = nodes().flatMap { it.words() }
    private fun see(s: String) = StandIn.waitFor("\"$s\" on screen (have ${texts()})") { texts().any { it.contains(s) } }
    private fun act(a: Activity, s: String, long: Boolean = false) {
        see(s)
        val key = if (long) SemanticsActions.OnLongClick else SemanticsActions.OnClick
        val hits = nodes().filter { n -> n.words().any { it.contains(s) } }
        (hits.filter { n -> n.words().any { it == s } } + hits)
            .firstNotNullOf { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(key) != null } }
            .config[key].action!!.invoke()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
    private fun toast(s: String) = StandIn.waitFor("the toast \"$s\" (have ${ShadowToast.getTextOfLatestToast()})") { ShadowToast.getTextOfLatestToast() == s }

    @Test fun theListShowsTheServersChatsInOrderWithUnreadCounts() {
        bekele.post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "Are you free at 3?"))
        home()
        see("Are you free at 3?")
        StandIn.waitFor("the channels") { texts().contains("Sales") }
        val t = texts()
        val rows = listOf("Bekele Girma", "Launch crew", "General", "Sales").map { t.indexOf(it) }
        assertEquals(rows.sorted(), rows)
        // The row's unread count follows its last message.
        assertEquals("1", t[t.indexOf("Are you free at 3?") + 1])
    }

    @Test fun pinAndMuteReachTheServersChatprefs() {
        val a = home()
        act(a, "Launch crew", long = true)
        act(a, "Pin to the top")
        StandIn.waitFor("the pin on the server") { prefs().optJSONArray("pinned")?.toString() == "[\"grp-launch\"]" }
        // Pinned first: Launch crew now comes before Bekele.
        StandIn.waitFor("the pinned row on top") { texts().indexOf("Launch crew") in 0 until texts().indexOf("Bekele Girma") }
        act(a, "Launch crew", long = true)
        act(a, "Mute")
        StandIn.waitFor("the mute on the server") { prefs().optJSONArray("mute")?.toString() == "[\"grp-launch\"]" }
    }

    @Test fun aSixthPinIsRefused() {
        val five = listOf("dm-1-2", "grp-launch", "sales", "x1", "x2")
        val a = home(five)
        act(a, "General", long = true)
        act(a, "Pin to the top")
        toast("You can pin up to 5 chats.")
        assertEquals(JSONArray(five).toString(), prefs().getJSONArray("pinned").toString())
    }

    @Test fun markAsReadAdvancesTheServersSeenMark() {
        val a = home()
        act(a, "General", long = true)
        act(a, "Mark as read")
        StandIn.waitFor("the seen mark on the server") { prefs().optJSONObject("seen")?.has("general") == true }
    }

    @Test fun aNotesLinkOpensItsChat() {
        bekele.post("/api/chat/send", JSONObject().put("channel", "grp-launch").put("body", "@Amara Tesfaye the build is up").put("mentions", JSONArray().put(1)))
        val a = home()
        act(a, "Activity")
        act(a, "Bekele Girma mentioned you in Launch crew")
        StandIn.waitFor("the chat open") { a.openChat == "grp-launch" }
    }

    @Test fun markAllReadClearsTheServersUnreadNotes() {
        bekele.post("/api/chat/send", JSONObject().put("channel", "general").put("body", "@Amara Tesfaye hello").put("mentions", JSONArray().put(1)))
        val a = home()
        act(a, "Activity")
        act(a, "Mark all read")
        StandIn.waitFor("no unread notes on the server") { amara.get("/api/notes").getInt("unread") == 0 }
    }

    @Test fun aNewDirectMessageAppearsOnTheServer() {
        val a = home()
        act(a, "New chat")
        act(a, "Chen Li")
        act(a, "Message Chen Li")
        StandIn.waitFor("dm-1-3 on the server") { "dm-1-3" in chans() }
        StandIn.waitFor("the chat open") { a.openChat == "dm-1-3" }
    }

    @Test fun savedMessagesCreatesTheSelfChat() {
        val a = home()
        act(a, "Account")
        act(a, "Saved messages")
        StandIn.waitFor("dm-1 on the server") { "dm-1" in chans() }
        StandIn.waitFor("the chat open") { a.openChat == "dm-1" }
    }

    @Test fun thePushTestReportsThePhonesCount() {
        amara.post("/api/push/register", JSONObject().put("token", "phone-of-amara"))
        val a = home()
        act(a, "Account")
        act(a, "Notifications and Telegram")
        act(a, "Send a test notification")
        toast("Sent to 1 phone")
        StandIn.waitFor("the test in the log") { texts().any { it.startsWith("sent to 1 phone") } }
    }

    @Test fun theWorkspaceSheetSwitchesToProAndOpensTheWeb() {
        val a = home()
        act(a, "Workspace")
        act(a, "Switch to Pro")
        assertTrue(!Mode.lite(a))
        act(a, "Projects and tasks")
        assertEquals("${Net.BASE}/#/projects", shadowOf(a).nextStartedActivity.dataString)
    }
}

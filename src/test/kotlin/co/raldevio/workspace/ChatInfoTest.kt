package co.raldevio.workspace

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import co.raldevio.workspace.StandIn.click
import co.raldevio.workspace.StandIn.longClick
import co.raldevio.workspace.StandIn.see
import co.raldevio.workspace.StandIn.type
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer

/*
 * Chat info (J24), the chat settings sheet (J23) and the person profile (J25), from an open chat, against the
 * stand-in server. Amara (id 1) uses the app and owns "Launch crew" (grp-launch: Amara, Bekele, Chen Li);
 * Bekele (id 2) acts on the server. One test per class: each class gets its own JVM and server.
 */

private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

/** The channel document as the server holds it now, seen by a member of it. */
private fun doc(id: String, by: StandIn.Member = bekele): JSONObject {
    val ch = by.get("/api/sync?since=0&only=channels").getJSONArray("changes")
    return (0 until ch.length()).map { ch.getJSONObject(it) }.first { it.getString("id") == id }.getJSONObject("data")
}
private fun members(id: String) = doc(id).getJSONArray("members").let { a -> (0 until a.length()).map { a.getInt(it) } }

/** Amara signed in, with a chat of three (Launch crew unless told) open through its deep link. */
private fun openChat(id: String = "grp-launch"): Activity {
    StandIn.signIn(RuntimeEnvironment.getApplication())
    val a = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse("${StandIn.base}/#/messages/$id"))).setup().get()
    StandIn.waitFor("the chat's members") { Store.data.value.chans[id] != null && Store.data.value.people.size > 2 }
    see(a, "3 members")
    return a
}

/** The chat's header (its name) opens its info. */
private fun openInfo(): Activity = openChat().also { a ->
    click(a, "Launch crew")
    see(a, "Members")
}

// A tall screen, so the info's whole member list is laid out.
@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoEditTest {
    @Test fun aNewNameAndAboutBothReachTheChannelDocument() {
        val a = openChat("sales")
        click(a, "Sales")
        click(a, "Edit")
        type(a, "Name", "Sales EMEA")
        type(a, "About", "Leads, deals and tenders.")
        click(a, "Save")
        val dawit = StandIn.Member(StandIn.DAWIT, StandIn.DAWIT_PASS)
        StandIn.waitFor("both on the server") { doc("sales", dawit).let { it.optString("name") == "Sales EMEA" && it.optString("about") == "Leads, deals and tenders." } }
    }
}

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoRemoveTest {
    @Test fun aRemovedMemberLeavesTheMembersList() {
        val a = openInfo()
        longClick(a, "Chen Li")
        see(a, "Remove Chen Li from Launch crew?")
        click(a, "Remove")
        StandIn.waitFor("Chen Li gone on the server") { members("grp-launch") == listOf(1, 2) }
    }
}

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoProfileTest {
    @Test fun aPersonsProfileShowsTheServersFields() {
        val a = openInfo()
        click(a, "Bekele Girma")
        see(a, "+251 11 555 0102")
        see(a, "Android Engineer")
        see(a, "Kotlin, WebRTC")
        see(a, "2 July")
        see(a, "Call")
    }
}

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoSharedTabsTest {
    @Test fun theSharedTabsListTheChatsPicturesAndLinks() {
        val png = Base64.encodeToString(StandIn.PNG, Base64.NO_WRAP)
        val f = bekele.post("/api/chat/upload", JSONObject().put("channel", "grp-launch").put("name", "plan.png").put("mime", "image/png").put("data", png))
        bekele.post("/api/chat/send", JSONObject().put("channel", "grp-launch").put("body", "the plan https://example.org/plan").put("files", JSONArray().put(f)))
        val a = openInfo()
        StandIn.waitFor("the message synced") { Store.data.value.msgs.values.any { it.body.contains("example.org/plan") } }
        click(a, "Media")
        see(a, "Photo")
        click(a, "Links")
        see(a, "https://example.org/plan")
    }
}

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoSettingsSheetTest {
    @Test fun theSettingsSheetSavesTheNameAndAddsPeople() {
        val a = openChat()
        click(a, "More")
        click(a, "Group info and members")
        type(a, "Name", "Launch squad")
        click(a, "Save changes")
        StandIn.waitFor("the sheet's save on the server") { doc("grp-launch").optString("name") == "Launch squad" }
        click(a, "+ Add people")
        see(a, "Add to Launch squad")
        click(a, "Dawit Alemu")
        StandIn.waitFor("Dawit added on the server") { members("grp-launch") == listOf(1, 2, 3, 4) }
        see(a, "4 members")
    }
}

@RunWith(RobolectricTestRunner::class) @Config(qualifiers = "w400dp-h2000dp")
class ChatInfoMenuTest {
    @Test fun theMenuSetsThePhotoAddsAMemberAndLeaves() {
        val a = openInfo()
        // The menu is a Compose Popup, which polls its place on every frame; Robolectric's Choreographer, unless paused,
        // runs each next frame at once, so one idle of the looper would never end.
        ShadowChoreographer.setPaused(true)
        val png = java.io.File(a.cacheDir, "team.png").apply { writeBytes(StandIn.PNG) }
        click(a, "More")
        click(a, "Set photo")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        StandIn.waitFor("the photo on the server") { doc("grp-launch").optString("photo").startsWith("/api/files/") }

        click(a, "More")
        click(a, "Add members")
        see(a, "Add to Launch crew")
        click(a, "Eva Novak")
        StandIn.waitFor("Eva added on the server") { members("grp-launch") == listOf(1, 2, 3, 5) }

        click(a, "More")
        click(a, "Leave")
        see(a, "Leave Launch crew?")
        StandIn.waitFor("the menu closed") { "Set photo" !in StandIn.texts(a) }
        click(a, "Leave")
        StandIn.waitFor("Amara gone on the server") { members("grp-launch") == listOf(2, 3, 5) }
        assertTrue(doc("grp-launch").optString("photo").startsWith("/api/files/"))
    }
}

package co.raldevio.workspace

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import org.robolectric.RuntimeEnvironment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Chat info (J24), the chat settings sheet (J23) and the person profile (J25), from an open chat, against the
 * stand-in server. Amara (id 1) uses the app and owns "Launch crew" (grp-launch: Amara, Bekele, Chen Li);
 * Bekele (id 2) acts on the server.
 */
@RunWith(RobolectricTestRunner::class)
class ChatInfoTest {
    private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

    /** The channel document as the server holds it now. */
    private fun doc(id: String): JSONObject {
        val ch = bekele.get("/api/sync?since=0&only=channels").getJSONArray("changes")
        return (0 until ch.length()).map { ch.getJSONObject(it) }.first { it.getString("id") == id }.getJSONObject("data")
    }
    private fun members(id: String) = doc(id).getJSONArray("members").let { a -> (0 until a.length()).map { a.getInt(it) } }

    /** Amara signed in, with Launch crew open through its deep link. */
    private fun openChat(): Activity {
        StandIn.signIn(RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("${StandIn.base}/#/messages/grp-launch"))).setup().get()
        StandIn.see(a, "Launch crew")
        StandIn.waitFor("the chat's members") { Store.data.value.chans["grp-launch"] != null && Store.data.value.people.size > 2 }
        return a
    }

    /** The chat's header opens its info. */
    private fun openInfo(): Activity = openChat().also { a ->
        StandIn.click(a, "Launch crew")
        StandIn.see(a, "Members")
    }

    @Test fun aRenameReachesTheChannelDocument() {
        val a = openInfo()
        StandIn.click(a, "Edit")
        StandIn.type(a, "Name", "Launch team")
        StandIn.click(a, "Save")
        StandIn.waitFor("the new name on the server") { doc("grp-launch").optString("name") == "Launch team" }
        assertEquals("App launch planning.", doc("grp-launch").optString("about"))
    }

    @Test fun aRemovedMemberLeavesTheMembersList() {
        val a = openInfo()
        StandIn.longClick(a, "Chen Li")
        StandIn.see(a, "Remove Chen Li from Launch crew?")
        StandIn.click(a, "Remove")
        StandIn.waitFor("Chen Li gone on the server") { members("grp-launch") == listOf(1, 2) }
    }

    @Test fun aPersonPickedToAddJoinsTheMembersList() {
        val a = openInfo()
        StandIn.click(a, "More")
        StandIn.click(a, "Add members")
        StandIn.click(a, "Dawit Alemu")
        StandIn.waitFor("Dawit on the server") { members("grp-launch") == listOf(1, 2, 3, 4) }
    }

    @Test fun aPersonsProfileShowsTheServersFields() {
        val a = openInfo()
        StandIn.click(a, "Bekele Girma")
        StandIn.see(a, "+251 11 555 0102")
        StandIn.see(a, "Android Engineer")
        StandIn.see(a, "Kotlin, WebRTC")
        StandIn.see(a, "2 July")
        StandIn.see(a, "Call")
    }

    @Test fun theSharedTabsListTheChatsPicturesAndLinks() {
        val png = Base64.encodeToString(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC", Base64.DEFAULT), Base64.NO_WRAP)
        val f = bekele.post("/api/chat/upload", JSONObject().put("channel", "grp-launch").put("name", "plan.png").put("mime", "image/png").put("data", png))
        bekele.post("/api/chat/send", JSONObject().put("channel", "grp-launch").put("body", "the plan https://example.org/plan").put("files", JSONArray().put(f)))
        val a = openInfo()
        StandIn.waitFor("the message synced") { Store.data.value.msgs.values.any { it.body.contains("example.org/plan") } }
        StandIn.click(a, "Media")
        StandIn.see(a, "Photo")
        StandIn.click(a, "Links")
        StandIn.see(a, "https://example.org/plan")
    }

    @Test fun theSettingsSheetSavesNameAndAbout() {
        val a = openChat()
        StandIn.click(a, "More")
        StandIn.click(a, "Group info and members")
        StandIn.type(a, "Name", "Launch squad")
        StandIn.click(a, "Save changes")
        StandIn.waitFor("the sheet's save on the server") { doc("grp-launch").optString("name") == "Launch squad" }
    }
}

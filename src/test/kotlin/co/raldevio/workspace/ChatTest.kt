/*
 * Exercises the chat screen under Robolectric against the server at Net.BASE, with one test per
 * chat action. Each test signs in, opens a channel through its #/messages link with open, and acts
 * on the Compose semantics tree. Actions go through act, which matches exact text, content
 * description or editable text, then invokes a semantics action on the nearest ancestor that has
 * it. Results are checked on the server through docs, which reads the sync feed as bekele sees it,
 * and on screen through texts. The Store is shared across tests, so stop waits for its outbox to
 * drain and then stops it after every test.
 */
package co.raldevio.workspace

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/**
 * The chat (J11-J18, J22): a chat opened by a `#/messages/{id}` link in MainActivity, against the stand-in server.
 * Amara (id 1) uses the app; Bekele (id 2) and Amara's own second session act on the server.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so that every message of a chat is laid out and on screen.
@Config(qualifiers = "w400dp-h3000dp")
class ChatTest {
    /**
     * Posts messages and reads the sync feed on the server.
     */
    private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }
    /**
     * The signed-in user's own second session, used to seed messages that belong to that user.
     */
    private val amara by lazy { StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS) }

    // Store is one object for the whole class: each test lets its outbox finish (the next test's looper would never resume it), then starts it afresh.
    @After fun stop() { StandIn.waitFor("the outbox sent") { !Store.pumping }; Store.stop() }

    @Before fun freshUi() = StandIn.freshUi()

    private fun open(ch: String) {
        StandIn.signIn(ApplicationProvider.getApplicationContext())
        // Stores the activity in a, which every text helper below reads; open must run before any
        // of them.
        a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/#/messages/$ch"))).setup().get()
    }

    /**
     * Posts straight to the server and returns the new message id, so a test can seed messages
     * that the chat then loads on open.
     */
    private fun post(who: StandIn.Member, ch: String, body: String): String =
        who.post("/api/chat/send", JSONObject().put("channel", ch).put("body", body)).getString("id")

    /** The server's messages as Bekele sees them. */
    private fun serverMsgs(): List<JSONObject> = docs("messages")
    /**
     * Reads every change of one collection since 0 and returns each change's data object with its
     * id copied in; changes that have no data object are dropped.
     */
    private fun docs(coll: String): List<JSONObject> {
        val a = bekele.get("/api/sync?since=0&only=$coll").getJSONArray("changes")
        return (0 until a.length()).mapNotNull { a.getJSONObject(it).optJSONObject("data")?.put("id", a.getJSONObject(it).getString("id")) }
    }

    // ── exact-text actions over every window (StandIn's match on "contains": "Send" would hit "Send without sound") ──
    private lateinit var a: Activity
    private fun nodes(): List<SemanticsNode> = StandIn.nodes(a)
    /**
     * Gathers all the text a node carries: its Text runs, its editable text and its content
     * descriptions. act compares each one whole.
     */
    private fun SemanticsNode.words(): List<String> = (config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
        listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) + (config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    private fun texts() = StandIn.texts(a)
    private fun see(s: String) = StandIn.see(a, s)
    /**
     * Waits until no text on screen contains s.
     */
    private fun gone(s: String) = StandIn.waitFor("\"$s\" gone") { texts().none { it.contains(s) } }
    private fun <T> act(s: String, key: androidx.compose.ui.semantics.SemanticsPropertyKey<T>, go: (T) -> Unit) {
        // Waits until some node has a word exactly equal to s; on timeout, the message includes
        // what the screen held.
        StandIn.waitFor("\"$s\" to act on (have ${texts()})") { nodes().any { n -> n.words().any { it == s } } }
        // For each matching node, walks up from the node through its parents and takes the first
        // one that has the wanted action, so a label inside a clickable row triggers the row. It
        // fails if no match has one.
        val n = nodes().filter { n -> n.words().any { it == s } }.firstNotNullOfOrNull { n -> generateSequence(n) { it.parent }.firstOrNull { it.config.getOrNull(key) != null } }
            ?: error("nothing to act on at \"$s\"")
        // After the action, the main looper is idled for 16 ms, about one frame, so the UI reacts
        // before the next step.
        go(n.config[key]); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
    }
    private fun click(s: String) = act(s, SemanticsActions.OnClick) { it.action!!.invoke() }
    private fun longClick(s: String) = act(s, SemanticsActions.OnLongClick) { it.action!!.invoke() }
    /**
     * SetText replaces the field's whole text with v.
     */
    private fun type(s: String, v: String) = act(s, SemanticsActions.SetText) { it.action!!.invoke(AnnotatedString(v)) }

    // ── issue 5 ──
    @Test fun aChatOpensWithTheServersMessagesAndDaySeparators() {
        open("general")
        see("Welcome to the workspace, everyone!")
        // The seed's first message is 24 h old: its day separator says so.
        see("Yesterday")
        // indexOf takes the first occurrence of each text, so the separator must come before the
        // message in screen order.
        assertTrue(texts().indexOf("Yesterday") < texts().indexOf("Welcome to the workspace, everyone!"))
    }

    @Test fun aSentMessageReachesTheServerOnceAndShowsOnce() {
        open("grp-launch")
        see("Yes, on it.")
        // The mention of Bekele Girma in the text must become mention id 2 on the server.
        type("Type a message", "Ship it, @Bekele Girma")
        click("Send")
        StandIn.waitFor("the message on the server") { serverMsgs().any { it.optString("body") == "Ship it, @Bekele Girma" } }
        val m = serverMsgs().filter { it.optString("body") == "Ship it, @Bekele Girma" }
        // A single server copy shows that the send was not repeated.
        assertEquals(1, m.size)
        assertEquals(2, m[0].getJSONArray("mentions").getInt(0))
        // The server's copy takes the place of the pending one.
        StandIn.waitFor("one copy in the chat") { Store.msgsIn("grp-launch").count { it.body == "Ship it, @Bekele Girma" } == 1 && Store.msgsIn("grp-launch").none { it.pending } }
        // 100 rounds of a 16 ms idle and a 10 ms sleep let late recompositions land, so a
        // duplicate bubble would show up before the count.
        repeat(100) { ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        // Counts exact matches only, with the whole text list as the failure message.
        assertEquals(texts().toString(), 1, texts().count { it == "Ship it, @Bekele Girma" })
    }

    @Test fun anEditReachesTheServer() {
        // Seeded through the signed-in user's own session, so the chat opens with a message of
        // that user's.
        val id = post(amara, "grp-launch", "Standup at nine")
        open("grp-launch")
        click("Standup at nine")
        click("Edit")
        // The editor field's current text is the old body, so typing at that text replaces the
        // body.
        type("Standup at nine", "Standup at ten")
        click("Send")
        // The server copy must have editedAt as well as the new body.
        StandIn.waitFor("the edit on the server") { serverMsgs().any { it.getString("id") == id && it.optString("body") == "Standup at ten" && it.has("editedAt") } }
        see("edited")
    }

    @Test fun aFailedSendShowsWhyAndTryAgainSendsIt() {
        // The chat doesn't exist yet, so the server refuses the message.
        open("grp-later")
        // Waits for the Store's loaded flag before typing.
        StandIn.waitFor("the workspace loaded") { Store.data.value.loaded }
        type("Type a message", "Anyone here?")
        click("Send")
        see("Not sent")
        click("Anyone here?")
        // Tapping the failed message shows the server's reason.
        see("Not sent: No such chat.")
        // Creates the channel on the server with members 1 and 2, so that the retry can succeed.
        bekele.put("/api/docs/channels/grp-later", JSONObject().put("name", "Later").put("members", JSONArray(listOf(1, 2))))
        click("Try again")
        StandIn.waitFor("the message on the server") { serverMsgs().any { it.optString("body") == "Anyone here?" && it.optString("channel") == "grp-later" } }
        // Every local message in grp-later must end up with an empty error.
        StandIn.waitFor("no error left") { Store.msgsIn("grp-later").let { l -> l.isNotEmpty() && l.all { it.error.isEmpty() } } }
        // A single server copy shows that the refused first attempt left nothing behind.
        assertEquals(1, serverMsgs().count { it.optString("body") == "Anyone here?" })
    }

    @Test fun aScheduledMessageIsListedAndDeleted() {
        open("grp-launch")
        see("Yes, on it.")
        type("Type a message", "Reminder: demo prep")
        // A long press on Send opens its options, where Schedule message is found.
        longClick("Send")
        click("Schedule message")
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles between the two dialogs so the time picker is the latest dialog when the cast
        // below reads it.
        ShadowLooper.idleMainLooper()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lists the signed-in user's scheduled messages for grp-launch from the server.
        val list = { amara.get("/api/chat/scheduled?ch=grp-launch").getJSONArray("items") }
        StandIn.waitFor("the scheduled message on the server") { list().length() == 1 && list().getJSONObject(0).optString("body") == "Reminder: demo prep" }
        click("🕓 1 scheduled")
        see("Only you see these until they're sent.")
        see("Reminder: demo prep")
        click("Delete")
        StandIn.waitFor("the scheduled message gone") { list().length() == 0 }
    }

    @Test fun aMarkdownBodyShowsItsCodeListAndLink() {
        // The body mixes a fenced code block with a language tag, a two-item list and a bare link.
        post(amara, "general", "Notes:\n```kotlin\nval x = 1\n```\n- first point\n- second point\nSee https://example.com/docs/release-notes")
        open("general")
        see("val x = 1")
        // The fence's language tag shows as the label Kotlin.
        see("Kotlin")
        see("first point"); see("second point")
        // One bullet for each of the two list items.
        assertEquals(2, texts().count { it == "•" })
        // The link is a "url" annotation, and its preview card comes from /api/chat/preview.
        val link = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text) ?: emptyList() }.flatMap { it.getStringAnnotations("url", 0, it.length) }
        assertEquals(listOf("https://example.com/docs/release-notes"), link.map { it.item })
        see("Release notes")
        // A preview load cancelled on its way (its card left the screen) is asked for again later. The job is
        // cancelled before the load starts, so the request itself throws the cancellation and no reply can race it.
        runBlocking { launch { cancel(); loadLinkPreview("https://example.com/later", mutableStateOf(null)) } }
        // After the cancelled call, previews must hold no entry for that URL.
        assertFalse(previews.containsKey("https://example.com/later"))
        // The raw markdown markers must not reach the screen.
        assertTrue(texts().none { it.contains("```") || it.startsWith("- ") })
    }

    // ── issue 6 ──
    @Test fun aReactionGoesOnAndOffOnTheServer() {
        val id = post(bekele, "grp-launch", "React to me")
        open("grp-launch")
        click("React to me")
        click("👍")
        // A reaction document's id is the message id, two underscores, and the reacting user's id
        // 1.
        val mine = { docs("reacts").firstOrNull { it.getString("id") == "${id}__1" } }
        // emojis must hold exactly one thumbs-up.
        StandIn.waitFor("the reaction on the server") { mine()?.optJSONArray("emojis")?.toString() == "[\"👍\"]" }
        // The chip shows the emoji and its count; tapping it removes the reaction.
        click("👍 1")
        StandIn.waitFor("the reaction off the server") { mine() == null }
        gone("👍 1")
    }

    @Test fun aReplyCarriesReplyToAndAThreadReplyItsThread() {
        val id = post(bekele, "grp-launch", "Question for you")
        open("grp-launch")
        click("Question for you")
        click("Reply")
        type("Type a message", "Answer one")
        click("Send")
        // The plain reply carries replyTo set to the original message's id.
        StandIn.waitFor("the reply on the server") { serverMsgs().any { it.optString("body") == "Answer one" && it.optString("replyTo") == id } }
        click("Question for you")
        click("Reply in a thread")
        type("Reply in the thread", "Threaded answer")
        click("Send")
        // The thread reply carries thread set to the original message's id instead.
        StandIn.waitFor("the thread reply on the server") { serverMsgs().any { it.optString("body") == "Threaded answer" && it.optString("thread") == id } }
    }

    @Test fun aPinShowsInThePinnedBar() {
        val id = post(bekele, "grp-launch", "Pin me please")
        open("grp-launch")
        click("Pin me please")
        click("Pin")
        // The channel's pins array must contain the new message id.
        StandIn.waitFor("the pin on the server") { docs("channels").first { it.getString("id") == "grp-launch" }.getJSONArray("pins").toString().contains(id) }
        // The bar shows the latest pin beside the bubble, and the button to all pins (the seed's and this one).
        StandIn.waitFor("the pinned bar (have ${texts()})") { texts().count { it == "Pin me please" } == 2 }
        see("All pinned messages")
    }

    @Test fun aForwardLandsInTheTargetChat() {
        val id = post(bekele, "grp-launch", "Forward this")
        open("grp-launch")
        click("Forward this")
        click("Forward")
        // General is the target picked from the forward list.
        click("General")
        click("Send")
        // The copy in general carries fwd.id pointing at the original message.
        StandIn.waitFor("the copy in General") { serverMsgs().any { it.optString("channel") == "general" && it.optJSONObject("fwd")?.optString("id") == id } }
    }

    @Test fun aDeleteRemovesTheMessage() {
        val id = post(amara, "grp-launch", "Delete me soon")
        open("grp-launch")
        click("Delete me soon")
        click("Delete")
        // The message must vanish from the server's sync feed, and the next line checks that it is
        // gone from the screen too.
        StandIn.waitFor("the message gone from the server") { serverMsgs().none { it.getString("id") == id } }
        gone("Delete me soon")
    }
}

/*
 * Covers sign-in by mailed code and by password, the routing of starts and deep links, sign-out
 * and sync, each by driving MainActivity with StandIn and then checking Net, Store, cookies or the
 * activity started next. Tests that need a signed-out screen first touch StandIn.base, which
 * starts the server and sets raldevio.base before the activity is built; tests that start signed
 * in use StandIn.signIn instead. freshUi before each test and Store.stop after it keep Compose's
 * frame clock and the Store loop from carrying over between tests in the class. Mode.set chooses
 * Lite (true), which keeps a signed-in user on the native screens, or Pro (false), which hands
 * over to WebActivity.
 */
package co.raldevio.workspace

import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Sign-in, start and routing, sign-out and sync (J1-J4) from MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    /**
     * A getter, so each use reads the current test's application context.
     */
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    // The Store loop of one test must not outlive it.
    @After fun stop() = Store.stop()

    // Later tests in this JVM recompose only with Compose's dispatcher pointed at their own Choreographer.
    @Before fun freshUi() = StandIn.freshUi()

    /**
     * setup() takes the activity through to resumed, so its Compose content exists before the
     * first look-up.
     */
    private fun start(intent: Intent? = null): MainActivity =
        (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()

    /** The sign-in screen, in Lite mode so that a sign-in stays on the native screens. */
    private fun signInScreen(): MainActivity { StandIn.base; Mode.set(ctx, true); return start().also { StandIn.see(it, "Continue") } }

    /** Home, with the workspace the sync brought. */
    private fun home(a: MainActivity) {
        // Waits for the channel grp-launch in Store, which shows the first sync has landed, then
        // for the Account tab of home.
        StandIn.waitFor("the workspace") { Store.data.value.chans.containsKey("grp-launch") }
        StandIn.see(a, "Account")
    }

    /** A status of the app's own session against the server, sent outside the app. */
    private fun session(path: String, cookie: String): Int {
        val c = URL(StandIn.base + path).openConnection() as HttpURLConnection
        // Logout is the only path here that needs POST.
        c.requestMethod = if (path == "/api/logout") "POST" else "GET"
        c.setRequestProperty("Cookie", cookie)
        return c.responseCode.also { c.disconnect() }
    }

    @Test fun anEmailedCodeSignsInAndLoadsTheWorkspace() {
        val a = signInScreen()
        StandIn.type(a, "Email", StandIn.AMARA)
        StandIn.click(a, "Continue")
        StandIn.see(a, "We emailed a code to ${StandIn.AMARA}.")
        // StandIn.code reads the code from the server's output, so no mailbox is needed.
        StandIn.type(a, "6-digit code", StandIn.code(StandIn.AMARA))
        StandIn.click(a, "Continue")
        home(a)
        assertTrue(Net.signedIn())
        assertEquals("Amara Tesfaye", Store.data.value.me?.name)
    }

    @Test fun aWrongCodeShowsTheServersErrorAndStaysSignedOut() {
        val a = signInScreen()
        StandIn.type(a, "Email", StandIn.AMARA)
        StandIn.click(a, "Continue")
        // Chooses whichever of the two strings differs from the mailed code, so the typed code is
        // wrong in every case.
        StandIn.type(a, "6-digit code", if (StandIn.code(StandIn.AMARA) == "000000") "111111" else "000000")
        StandIn.click(a, "Continue")
        StandIn.see(a, "Wrong code.")
        assertFalse(Net.signedIn())
        // The code step stays on screen after the refusal.
        assertTrue(StandIn.texts(a).any { it.startsWith("We emailed a code") })
    }

    @Test fun aNewAddressIsAskedForANameThenGetsACode() {
        val a = signInScreen()
        // An address with no account leads to a name step before any code is mailed.
        StandIn.type(a, "Email", "hana@raldevio.example")
        StandIn.click(a, "Continue")
        StandIn.see(a, "Your name")
        StandIn.type(a, "Your name", "Hana Bekele")
        StandIn.click(a, "Continue")
        StandIn.see(a, "We emailed a code to hana@raldevio.example.")
        StandIn.type(a, "6-digit code", StandIn.code("hana@raldevio.example"))
        StandIn.click(a, "Continue")
        StandIn.waitFor("Hana signed in") { Store.data.value.me?.name == "Hana Bekele" }
    }

    @Test fun aPasswordSignInInProModeHandsOverToTheWebApp() {
        // Starts the server without calling Mode.set, unlike signInScreen.
        StandIn.base
        val a = start()
        StandIn.click(a, "Use a password instead")
        StandIn.type(a, "Email", StandIn.AMARA)
        // The wrong password comes first, so the error path runs before the good login.
        StandIn.type(a, "Password (fallback)", "not-it")
        StandIn.click(a, "Login")
        StandIn.see(a, "Wrong email or password.")
        StandIn.type(a, "Password (fallback)", StandIn.AMARA_PASS)
        StandIn.click(a, "Login")
        // isFinishing turns true once MainActivity hands over; the started intent is then read
        // from its shadow.
        StandIn.waitFor("the hand-over") { a.isFinishing }
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        // The hand-over opens the messages page of the web app.
        assertEquals(Net.BASE + "/#/messages", web.dataString)
        assertTrue(Net.signedIn())
    }

    @Test fun signingOutEndsTheSessionOnTheServerToo() {
        StandIn.signIn(ctx)
        // Captured before signing out, so the old session can be replayed against the server
        // afterwards.
        val cookie = CookieManager.getInstance().getCookie(Net.BASE)
        val a = start()
        home(a)
        // A message the server refuses stays queued; it is not sent later under the next account.
        runBlocking { Store.send("grp-later", "Anyone here?") }
        StandIn.click(a, "Account")
        StandIn.click(a, "Sign out")
        StandIn.see(a, "Continue")
        StandIn.waitFor("the cookies cleared") { !Net.signedIn() }
        assertEquals(401, session("/api/me", cookie))
        assertEquals(null, Store.data.value.me)
        // Both the in-memory outbox and its saved copy under "outbox" are empty, so nothing queued
        // carries over to the next account.
        assertTrue(Store.outbox.isEmpty())
        assertEquals("{}", ctx.getSharedPreferences("raldevio", 0).getString("outbox", null))
    }

    @Test fun aSessionEndedOnTheServerShowsTheSignInScreen() {
        StandIn.signIn(ctx)
        val a = start()
        home(a)
        // Ends the app's session from outside the app, using its own cookie.
        session("/api/logout", CookieManager.getInstance().getCookie(Net.BASE))
        // Asks Store for a sync now, so the ended session shows up within the wait.
        Store.nudge()
        // Each check lets the main looper run up to a second of posted work, within a 20 s limit.
        StandIn.waitFor("the sign-in screen", 20_000) { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); StandIn.texts(a).contains("Continue") }
        assertEquals(null, Store.data.value.me)
    }

    @Test fun deepLinksOpenTheChatAtTheMessageOrTheWebPage() {
        // A cold start with no chat cache: the messages come with the first sync, after the chat is on screen.
        val dawit = StandIn.Member(StandIn.DAWIT, StandIn.DAWIT_PASS)
        // Sixteen messages go into sales; ids[1] is the second one, "Lead number 2".
        val ids = (1..16).map { dawit.post("/api/chat/send", JSONObject().put("channel", "sales").put("body", "Lead number $it")).getString("id") }
        StandIn.signIn(ctx)
        // The m parameter names the message the chat opens at.
        val c = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/#/messages/sales?m=" + ids[1]))).setup()
        val a = c.get()
        // Both are set from the link during setup, before the first sync brings any messages.
        assertEquals("sales", a.openChat)
        assertEquals(ids[1], a.openAt)
        StandIn.waitFor("the first sync") { Store.msgsIn("sales").size == 16 }
        // "Lead number 2" is not contained in "Lead number 12", so only the second message
        // satisfies this.
        StandIn.see(a, "Lead number 2")
        // Opened at the second message, the list does not reach the newest one.
        assertFalse(StandIn.texts(a).contains("Lead number 16"))
        // Without ?m= the chat opens at the latest message.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/#/messages/sales")))
        StandIn.see(a, "Lead number 16")
        // A link to a page other than messages goes to WebActivity, and the open chat stays as it
        // was.
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/#/calendar")))
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals(Net.BASE + "/#/calendar", web.dataString)
        assertEquals("sales", a.openChat)
    }

    @Test fun aSignedInStartInProModeGoesStraightToTheWebApp() {
        StandIn.signIn(ctx)
        Mode.set(ctx, false)
        val link = Net.BASE + "/#/messages/general"
        // Only create() runs: in Pro mode with a session the activity finishes at once and passes
        // the link on unchanged.
        val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().get()
        assertTrue(a.isFinishing)
        assertEquals(link, shadowOf(a).nextStartedActivity.dataString)
        // A host that only begins like the workspace's is not handed on: the messages page opens.
        val other = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "0.elsewhere.example/#/x"))).create().get()
        // The fallback start goes to the web app's messages page.
        assertEquals(Net.BASE + "/#/messages", shadowOf(other).nextStartedActivity.dataString)
    }

    @Test fun aMessageWrittenOnTheServerArrivesInTheStore() {
        StandIn.signIn(ctx)
        val a = start()
        home(a)
        // Posted by another member straight to the server; the nudge below then pulls it in
        // without waiting.
        val id = StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS)
            .post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "Sure, at four?")).getString("id")
        Store.nudge()
        StandIn.waitFor("the message in the Store", 20_000) {
            // Store keys messages by id, and the sender's display name arrives with the message in
            // by.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); Store.data.value.msgs[id]?.body == "Sure, at four?"
        }
        assertEquals("Bekele Girma", Store.data.value.msgs[id]!!.by)
    }
}

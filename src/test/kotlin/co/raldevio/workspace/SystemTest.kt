/*
 * Drives the app's system entry points under Robolectric the way Android delivers them. FCM
 * messages are fed straight to PushService, and notification buttons are fired as the broadcasts
 * saved in their PendingIntents. Alarm and boot broadcasts go to RemindReceiver, the widget is
 * read through the shadow AppWidgetManager, and WebActivity is built from view, share and answer
 * intents. Results on the server are checked by polling it as the member with id 2 through
 * StandIn.waitFor rather than by asserting at once. Store is shared by all tests, so stop() after
 * each one shuts it down.
 */
package co.raldevio.workspace

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.ZonedDateTime
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** System components (J31-J36): push and its buttons, reminders, the widget, the updater, share out and web mode,
 *  each entered the way the system enters it, against the stand-in server. Amara (id 1) uses the app; Bekele (id 2)
 *  acts on the server. */
@RunWith(RobolectricTestRunner::class)
class SystemTest {
    /**
     * Read on each access, so it returns the application of the test now running, since
     * Robolectric gives each test a new one.
     */
    private val ctx: Application get() = ApplicationProvider.getApplicationContext()
    private val nm get() = ctx.getSystemService(NotificationManager::class.java)!!
    private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

    /** A push as FCM hands it over. */
    private fun push(vararg data: Pair<String, String>) {
        // Each pair becomes one data entry of the message, and no notification payload is set.
        val m = RemoteMessage.Builder("x@fcm").apply { data.forEach { (k, v) -> addData(k, v) } }.build()
        // The service is created through Robolectric so it has a context, then called directly
        // instead of through FCM delivery. The notification therefore exists as soon as push
        // returns, as the clear test relies on.
        Robolectric.buildService(PushService::class.java).create().get().onMessageReceived(m)
    }

    /** Taps a notification button: the broadcast the system sends, with typed text for Reply. */
    private fun tap(n: Notification, label: String, typed: String? = null) {
        // Finds the action by its title, throwing if none matches, and takes the Intent saved
        // inside its PendingIntent, which is what the system would broadcast.
        val i = shadowOf(n.actions.first { it.title == label }.actionIntent).savedIntent
        // For Reply, the typed text is attached as RemoteInput results under NoteAction.TEXT, the
        // way the system hands over what the user typed.
        if (typed != null) RemoteInput.addResultsToIntent(arrayOf(RemoteInput.Builder(NoteAction.TEXT).build()), i, Bundle().apply { putCharSequence(NoteAction.TEXT, typed) })
        ctx.sendBroadcast(i)
    }

    /**
     * The default id is tag.hashCode(), matching how the app's notifications are looked up here;
     * returns null when nothing with that tag and id is showing.
     */
    private fun posted(tag: String, id: Int = tag.hashCode()): Notification? = shadowOf(nm).getNotification(tag, id)

    /**
     * Reads every message change from the start (since=0) as the id-2 member and keeps each
     * change's data object, dropping changes that have none.
     */
    private fun serverMsgs(): List<JSONObject> {
        val a = bekele.get("/api/sync?since=0&only=messages").getJSONArray("changes")
        return (0 until a.length()).mapNotNull { a.getJSONObject(it).optJSONObject("data") }
    }

    // Net reads its base once: the stand-in's address must be set before anything touches Net.
    @Before fun base() { StandIn.base }
    /**
     * Without this, a Store started by one test would keep syncing into the next.
     */
    @After fun stop() = Store.stop()

    /**
     * Order matters: Store.start comes after the session exists, and waiting for loaded means the
     * first sync has finished before the test acts.
     */
    private fun signedInStore() {
        StandIn.signIn(ctx)
        Store.start(ctx)
        StandIn.waitFor("the first sync") { Store.data.value.loaded }
    }

    @Test fun aMessagePushRepliesLikesAndMarksReadOnTheServer() {
        signedInStore()   // writes me-cache.json, which 👍 reads
        // The server assigns the message id, and the push must carry it as mid so that Reply can
        // thread to it and 👍 can target it.
        val mid = bekele.post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "Lunch?")).getString("id")
        // Kept in one array so that the same push can be posted again before each button: a tap
        // withdraws the notification, as the Reply step checks.
        val msg = arrayOf("title" to "Bekele Girma", "body" to "Lunch?", "tag" to "dm-1-2", "ch" to "dm-1-2", "mid" to mid,
            "acts" to "reply,read", "url" to Net.BASE + "/#/messages/dm-1-2")
        push(*msg)
        val n = posted("dm-1-2")!!
        assertEquals(PushService.CHANNEL, n.channelId)
        assertEquals(listOf("Reply", "👍", "Mark as read"), n.actions.map { it.title.toString() })
        // Tapping the notification body opens the push's url as the intent's data.
        assertEquals(Uri.parse(Net.BASE + "/#/messages/dm-1-2"), shadowOf(n.contentIntent).savedIntent.data)

        tap(n, "Reply", "On my way")
        // The reply counts only if it is threaded to mid and was sent by id 1, the signed-in user.
        StandIn.waitFor("the reply on the server") { serverMsgs().any { it.optString("body") == "On my way" && it.optString("replyTo") == mid && it.optInt("byId") == 1 } }
        StandIn.waitFor("the notification withdrawn") { posted("dm-1-2") == null }

        push(*msg); tap(posted("dm-1-2")!!, "👍")
        // Matched by substring: the reaction change must contain the message id, two underscores
        // and the reacting user's id, e.g. "<mid>__1".
        StandIn.waitFor("the 👍 on the server") { bekele.get("/api/sync?since=0&only=reacts").getJSONArray("changes").toString().contains("${mid}__1") }

        push(*msg); tap(posted("dm-1-2")!!, "Mark as read")
        StandIn.waitFor("dm-1-2 seen on the server") { StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS).get("/api/chat/me?full=1").getJSONObject("prefs").getJSONObject("seen").has("dm-1-2") }
    }

    @Test fun aButtonTappedWhenSignedOutAsksToSignInOnTheMessagesChannel() {
        StandIn.signIn(ctx)
        // Signing in and then out leaves no session, so the action cannot reach the server and
        // must fall back to a notice.
        Net.signOut()
        // The note is reposted in place; the push that carried the button is gone by then (e.g. swiped away).
        val i = NoteAction.intent(ctx, "read", "general", mapOf("ch" to "general", "title" to "General"))
        ctx.sendBroadcast(i)
        StandIn.waitFor("the failure note") { posted("general") != null }
        val n = posted("general")!!
        assertEquals("Open the app and sign in, then try again.", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(PushService.CHANNEL, n.channelId)
        assertTrue(nm.getNotificationChannel(n.channelId) != null)   // created though no push came
    }

    /**
     * The clear push cancels by tag, using the same default id that the message push was posted
     * under.
     */
    @Test fun aClearPushWithdrawsTheNotificationWithThatTag() {
        push("title" to "General", "body" to "hi", "tag" to "general")
        assertTrue(posted("general") != null)
        push("clear" to "general")
        assertNull(posted("general"))
    }

    @Test fun aCallPushRingsFullScreenAndDeclineReachesTheServer() {
        StandIn.signIn(ctx)
        val id = bekele.post("/api/calls", JSONObject().put("channel", "dm-1-2").put("video", true)).getString("id")
        push("title" to "📞 Video call from Bekele Girma", "body" to "", "call" to id, "ch" to "dm-1-2")
        // Calls are tagged call-<id>, apart from chat tags, and use the CALLS channel rather than
        // CHANNEL.
        val n = posted("call-$id")!!
        assertEquals(PushService.CALLS, n.channelId)
        // fullScreenIntent is what the system launches to ring. Its saved intent must start
        // CallActivity with the call id and ring set.
        val ring = shadowOf(n.fullScreenIntent).savedIntent
        assertEquals(CallActivity::class.java.name, ring.component!!.className)
        assertEquals(id, ring.getStringExtra("id"))
        assertTrue(ring.getBooleanExtra("ring", false) && ring.getBooleanExtra("video", false))
        // The title extra is the caller's name alone, without the 📞 prefix of the push title.
        assertEquals("Bekele Girma", ring.getStringExtra("title"))
        // CallStyle keeps its buttons in extras; the system draws them.
        ctx.sendBroadcast(shadowOf(n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!).savedIntent)
        // people is keyed by member id as a string, so id 1's status must become declined.
        StandIn.waitFor("Amara declined on the server") { bekele.get("/api/calls/$id").getJSONObject("people").optString("1") == "declined" }
    }

    @Test fun aReminderFiresAtItsTimeAndIsRearmedAfterBoot() {
        // The id m-seed-gen-1 and channel general given here reappear in the reminder's link
        // checked below.
        val m = Msg("m-seed-gen-1", "general", "Welcome to the workspace, everyone!", "Amara Tesfaye", 1, "2024-05-01T10:00:00.000Z", "", "", emptyList(), false, null)
        // Twenty minutes ahead keeps the alarm in the future, so it is still pending when read
        // back.
        val at = ZonedDateTime.now(ADDIS).plusMinutes(20)
        Reminders.add(ctx, m, "General", at)
        assertEquals(listOf("General"), Reminders.all(ctx).map { it.getString("chat") })
        val alarms = ctx.getSystemService(AlarmManager::class.java)!!
        val am = shadowOf(alarms)
        val alarm = am.scheduledAlarms.single()
        // The trigger is the reminder instant in epoch milliseconds, e.g. epoch second
        // 1,700,000,000 must trigger at 1,700,000,000,000.
        assertEquals(at.toEpochSecond() * 1000, alarm.triggerAtMs)

        // Boot forgets alarms; the receiver arms them again.
        alarms.cancel(alarm.operation!!)
        // BOOT_COMPLETED is delivered by calling onReceive directly. single() then proves that
        // rearming makes exactly one alarm, not a duplicate.
        RemindReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val again = am.scheduledAlarms.single()

        // Time's up: the alarm's broadcast, before any push has created the "messages" channel.
        RemindReceiver().onReceive(ctx, shadowOf(again.operation).savedIntent)
        val n = shadowOf(nm).allNotifications.single()
        assertEquals("⏰ Reminder · General", n.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(nm.getNotificationChannel(n.channelId) != null)
        // The link adds ?m=<message id> to the chat route so that it points at the message itself.
        assertEquals(Uri.parse(Net.BASE + "/#/messages/general?m=m-seed-gen-1"), shadowOf(n.contentIntent).savedIntent.data)
        // A reminder that has fired is dropped from the list.
        assertTrue(Reminders.all(ctx).isEmpty())
    }

    @Test fun theWidgetPaintsTheServersChatsAndEmptiesOnSignOut() {
        val wm = shadowOf(AppWidgetManager.getInstance(ctx))
        // The widget is created first so that the refresh at the end of the first sync has an
        // instance to paint.
        val w = wm.createWidget(Widget::class.java, R.layout.widget)
        // Posted before sign-in, so the first sync already includes this message.
        bekele.post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "Lunch?"))
        signedInStore()   // each sync ends with Widget.refresh
        // Reads the views the widget last set, so each call sees the current paint.
        fun text(id: Int) = wm.getViewFor(w).findViewById<TextView>(id)!!
        StandIn.waitFor("the chats painted") { text(R.id.w_c1).visibility == View.VISIBLE }
        // The row shows the chat name and a count, here 1 for the single message posted above.
        assertEquals("Bekele Girma · 1", text(R.id.w_c1).text.toString())
        // The preview uses the sender's first name only, followed by the body.
        assertEquals("Bekele: Lunch?", text(R.id.w_m1).text.toString())
        assertEquals(View.GONE, text(R.id.w_none).visibility)
        // Stopping Store repaints the widget at once, with no wait: the empty row shows and the
        // chat rows hide.
        Store.stop()
        assertEquals(View.VISIBLE, text(R.id.w_none).visibility)
        assertEquals(View.GONE, text(R.id.w_c1).visibility)
    }

    /** WebActivity on a link, and its page bridge. */
    private fun web(link: String) = Robolectric.buildActivity(WebActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ctx, WebActivity::class.java)).setup().get()
    /**
     * Finds the WebView as the first child of the content view and calls a method of the
     * JavaScript interface it registered, the way page script would. The first method with that
     * name and argument count wins, so overloads with equal counts are not told apart.
     */
    private fun WebActivity.bridge(name: String, vararg args: Any): Any? {
        val b = shadowOf(window.decorView.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView }).getJavascriptInterface("RaldevioApp")
        // isAccessible lets reflection reach the method even when the bridge class itself is not
        // public.
        return b.javaClass.methods.first { it.name == name && it.parameterCount == args.size }.apply { isAccessible = true }.invoke(b, *args)
    }
    private fun WebActivity.page() = shadowOf((window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as android.webkit.WebView)

    @Test fun webModeLoadsTheWorkspaceLinkAndAnswersTheBridge() {
        StandIn.signIn(ctx)
        val a = web(Net.BASE + "/#/messages/general")
        // A workspace link is loaded as given, hash route included.
        assertEquals(Net.BASE + "/#/messages/general", a.page().lastLoadedUrl)
        assertEquals("1.1.98", a.bridge("version"))
        assertEquals("lite", a.bridge("mode"))
        // The blob download's error path calls the bridge the page has.
        a.page().downloadListener.onDownloadStart("blob:${Net.BASE}/x", "ua", "", "text/plain", 1)
        assertTrue(a.page().lastEvaluatedJavascript.contains("RaldevioApp.fail("))
        a.bridge("setMode", "pro")
        assertFalse(Mode.lite(ctx))
        // A call answered here is answered once: a recreated screen restores the page.
        val call = Robolectric.buildActivity(WebActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(Net.BASE + "/#/messages/general"))
            .setClass(ctx, WebActivity::class.java).putExtra("answer", "call-1")).setup()
        // The answer extra becomes a query parameter placed before the hash: ?answer=call-1 goes
        // between the base and #/messages/general.
        assertEquals(Net.BASE + "/?answer=call-1#/messages/general", call.get().page().lastLoadedUrl)
        assertFalse(call.recreate().get().page().lastLoadedUrl.orEmpty().contains("answer="))
        // Another host is not the workspace: home instead.
        assertEquals(Net.BASE + "/", web("https://elsewhere.example/#/x").page().lastLoadedUrl)
    }

    @Test fun aShareInIsOfferedToThePageAndServedOnTheWorkspaceHost() {
        StandIn.signIn(ctx)
        val f = File(ctx.cacheDir, "trip.txt").apply { writeText("boarding pass") }
        // The authority is the package name plus .provider, which has to match a FileProvider
        // declared for the app for getUriForFile to succeed.
        val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".provider", f)
        val a = Robolectric.buildActivity(WebActivity::class.java, Intent(Intent.ACTION_SEND).setClass(ctx, WebActivity::class.java)
            .setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)).setup().get()
        // A share without a link opens the messages list.
        assertEquals(Net.BASE + "/#/messages", a.page().lastLoadedUrl)
        // shareInfo returns a JSON string that lists the shared files by name.
        assertEquals("trip.txt", JSONObject(a.bridge("shareInfo") as String).getJSONArray("files").getJSONObject(0).getString("name"))
        // The page fetches the file from its own origin; the activity answers.
        val req = object : WebResourceRequest {
            // The request path is /__device/<device token>/share/<index>, where index 0 is the
            // first shared file.
            override fun getUrl() = Uri.parse("${Net.BASE}/__device/${a.bridge("deviceToken")}/share/0")
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // The client's interceptor answers this request itself with the shared file's bytes.
        assertEquals("boarding pass", a.page().webViewClient.shouldInterceptRequest(null, req)!!.data.reader().readText())
        a.bridge("shareTaken")
        // After shareTaken, the offer is cleared and shareInfo is an empty object.
        assertEquals("{}", a.bridge("shareInfo"))
    }

    @Test fun shareOutOffersTheDownloadedFileAndRefusesOtherHosts() {
        StandIn.signIn(ctx)
        // The file is uploaded as the id-2 member with base64 data, and the returned id forms the
        // /api/files/<id> path that shareOut fetches.
        val f = bekele.post("/api/chat/upload", JSONObject().put("channel", "general").put("name", "notes.txt").put("mime", "text/plain")
            .put("data", Base64.getEncoder().encodeToString("hello share".toByteArray())))
        val a = web(Net.BASE + "/#/messages/general")
        // Clears the activities started during setup, so that the next one seen is the chooser.
        shadowOf(a).clearNextStartedActivities()
        a.bridge("shareOut", JSONArray().put(JSONObject().put("url", "/api/files/" + f.getString("id")).put("name", "notes.txt").put("mime", "text/plain")).toString())
        var chooser: Intent? = null
        // The test polls until an activity has been started and keeps it, because the download
        // finishes later.
        StandIn.waitFor("the share sheet") { chooser = shadowOf(a).nextStartedActivity; chooser != null }
        // The chooser wraps the actual SEND intent in EXTRA_INTENT.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // Outgoing files are offered through the app's shareout authority, not the .provider one
        // used above.
        assertEquals("co.raldevio.workspace.shareout", uri.authority)
        assertEquals("hello share", ctx.contentResolver.openInputStream(uri)!!.reader().readText())   // not closed: closing a descriptor needs --add-opens java.io here

        // A URL on another host must be refused with a toast and must start no activity.
        a.bridge("shareOut", JSONArray().put(JSONObject().put("url", "https://elsewhere.example/f").put("name", "x")).toString())
        StandIn.waitFor("the refusal") { ShadowToast.getTextOfLatestToast() == "Couldn't share the file." }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun anUpdateCheckOpensTheStoreAndTheNewVersionIsAnnounced() {
        StandIn.signIn(ctx)
        val a = web(Net.BASE + "/")
        // No activity handles market: links yet, so the check can only tell the user.
        a.bridge("checkForUpdates")
        StandIn.waitFor("the no-store note") { ShadowToast.getTextOfLatestToast()?.contains("No app store") == true }

        val store = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${ctx.packageName}"))
        val vending = ComponentName("com.android.vending", "com.android.vending.Store")
        // Registers a store activity whose filter accepts ACTION_VIEW with market: data, so the
        // same check now resolves and starts it.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(vending)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(vending, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("market") })
        shadowOf(a).clearNextStartedActivities()
        a.bridge("checkForUpdates")
        StandIn.waitFor("the store page") { shadowOf(a).peekNextStartedActivity()?.data == store.data }
        val prefs = ctx.getSharedPreferences("updates", Context.MODE_PRIVATE)
        val code = ctx.packageManager.getPackageInfo(ctx.packageName, 0).longVersionCode
        assertEquals(10198L, code)
        // Opening the store records the next version code, 10198 + 1 = 10199, as updating_to.
        assertEquals(10199, prefs.getInt("updating_to", 0))

        // The store installs the next version.
        shadowOf(ctx.packageManager).getInternalMutablePackageInfo(ctx.packageName).longVersionCode = code + 1
        // MY_PACKAGE_REPLACED is the broadcast the system sends after the app itself has been
        // updated.
        UpdatedReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val open = shadowOf(nm).getNotification(UpdatedReceiver.ID)!!.actions[0]
        assertEquals("Open", open.title)
        // Starting MainActivity from the notification's Open intent shows the update toast and
        // clears updating_to back to 0.
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(open.actionIntent).savedIntent).setup()
        assertEquals("Updated to version 1.1.98", ShadowToast.getTextOfLatestToast())
        assertEquals(0, prefs.getInt("updating_to", 0))
    }
}

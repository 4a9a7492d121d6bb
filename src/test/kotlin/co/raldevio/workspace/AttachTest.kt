/*
 * Drives the chat's attach features end to end under Robolectric, with one test class for each
 * feature. Most tests open the direct chat dm-1-2 through its deep link with openDm and act
 * through StandIn's text-based clicks and typing. They then poll the server's sync feed through
 * serverMsgs until the effect shows. The bekele session reads the server's state, and in the
 * viewer test it posts files before the app opens. The resume test instead seeds the app's files
 * directory with an upload queue and a partly filled server upload before any activity starts.
 */
package co.raldevio.workspace

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Built lazily, so the session is only made when a test first reads or posts through it.
 */
private val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }

/** Amara (id 1) signed in, with her direct chat with Bekele (dm-1-2) open. */
private fun openDm(): Activity {
    val app = ApplicationProvider.getApplicationContext<Application>()
    StandIn.signIn(app)
    // Both media read permissions are granted on the shadow application before the activity
    // starts, so the app finds them already held.
    shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    val a = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("${StandIn.base}/#/messages/dm-1-2"))).setup().get()
    // Returns only once the Store holds at least one message of dm-1-2, so every test starts with
    // the chat's data loaded.
    StandIn.waitFor("the chat") { Store.data.value.msgs.values.any { it.channel == "dm-1-2" } }
    return a
}

/** The messages of dm-1-2 as the server holds them. */
private fun serverMsgs(): List<JSONObject> = bekele.get("/api/sync?since=0&only=messages").getJSONArray("changes").let { c ->
    (0 until c.length()).map { c.getJSONObject(it) }.filter { it.optJSONObject("data")?.optString("channel") == "dm-1-2" }
        .map { it.getJSONObject("data").put("id", it.getString("id")) }
}

/** The attach flow (J19-J21) from an open chat, against the stand-in server; one test per class (each its own JVM). */
@RunWith(RobolectricTestRunner::class)
class AttachTest {
    @Test fun aFileFromTheAttachSheetArrivesAsAFileRecordInAMessage() {
        val a = openDm()
        // Written into the activity's cache directory so that a file Uri for it can be handed back
        // as the picker's result.
        val pic = File(a.cacheDir, "pic.png").apply { writeBytes(StandIn.PNG) }
        StandIn.click(a, "Attach")
        StandIn.click(a, "File")
        // Skips any other activity started for a result and takes the first ACTION_GET_CONTENT
        // request; if there is none, the sequence ends and first() throws.
        val asked = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action == Intent.ACTION_GET_CONTENT }
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pic)))
        // Uses the longer 20_000 timeout because the file goes up before the message is sent. A
        // file record only counts once it has both the name and a non-empty id.
        StandIn.waitFor("the picture's message on the server", 20_000) {
            serverMsgs().any { m -> m.optJSONArray("files")?.optJSONObject(0)?.let { it.optString("name") == "pic.png" && it.optString("id").isNotEmpty() } == true }
        }
        val f = serverMsgs().mapNotNull { it.optJSONArray("files")?.optJSONObject(0) }.first { it.optString("name") == "pic.png" }
        // The recorded size must equal the PNG's byte count, and the mime must come through as
        // image/png.
        assertEquals(StandIn.PNG.size.toLong(), f.getLong("size"))
        assertEquals("image/png", f.getString("mime"))
    }
}

@RunWith(RobolectricTestRunner::class)
class AttachPollTest {
    @Test fun aPollIsMadeVotedRetractedAndStopped() {
        val a = openDm()
        StandIn.click(a, "Attach")
        StandIn.click(a, "Poll")
        StandIn.type(a, "Question", "Lunch?")
        StandIn.type(a, "Option 1", "Injera")
        StandIn.type(a, "Option 2", "Pasta")
        StandIn.click(a, "Send poll")
        // Finds the poll message on the server by its question and copies the message id into the
        // poll object as mid; it returns null until that message arrives.
        fun poll() = serverMsgs().mapNotNull { it.optJSONObject("poll")?.put("mid", it.getString("id")) }.firstOrNull { it.optString("q") == "Lunch?" }
        StandIn.waitFor("the poll on the server") { poll() != null }
        val opts = poll()!!.getJSONArray("opts")
        // The option ids come in order as o1 and o2, and the vote checks below rely on o1 being
        // Injera.
        assertEquals(listOf("o1", "o2"), (0 until opts.length()).map { opts.getJSONObject(it).getString("id") })
        // Vote by tapping the option on the card; the votes key on the option id.
        StandIn.click(a, "Injera")
        // A votes entry of [1] means option o1 holds exactly one voter, user id 1.
        StandIn.waitFor("Amara's vote") { poll()!!.getJSONObject("votes").getJSONArray("o1").toString() == "[1]" }
        StandIn.click(a, "Retract vote")
        StandIn.waitFor("the vote taken back") { poll()!!.getJSONObject("votes").getJSONArray("o1").length() == 0 }
        // The Stop poll action is reached by tapping the question, and it is followed by a Stop
        // tap before the server marks the poll closed.
        StandIn.click(a, "Lunch?")
        StandIn.click(a, "Stop poll")
        StandIn.click(a, "Stop")
        StandIn.waitFor("the poll stopped") { poll()!!.optBoolean("closed") }
    }
}

@RunWith(RobolectricTestRunner::class)
class AttachViewerTest {
    @Test fun theViewerOpensOnTheTappedPicture() {
        // Two pictures are uploaded, and each is sent in its own message with an empty body before
        // the app opens, so the viewer has two images to page through.
        for (name in listOf("first.png", "second.png")) {
            // The upload's JSON response is passed on unchanged as the file record in the send
            // call.
            val f = bekele.post("/api/chat/upload", JSONObject().put("channel", "dm-1-2").put("name", name).put("mime", "image/png")
                .put("data", Base64.encodeToString(StandIn.PNG, Base64.NO_WRAP)))
            bekele.post("/api/chat/send", JSONObject().put("channel", "dm-1-2").put("body", "").put("files", JSONArray().put(f)))
        }
        val a = openDm()
        // Robolectric's network is metered and auto-download is off: the first tap downloads the picture, the next opens it.
        StandIn.click(a, "second.png · tap to download")
        StandIn.waitFor("the picture") { StandIn.texts(a).contains("second.png") }
        StandIn.click(a, "second.png")
        // 2 of 2 shows that the viewer opened on the tapped second picture, not on the first.
        StandIn.see(a, "2 of 2")
    }
}

/** The upload queue after the app was closed mid-upload: it resumes with the parts the server lacks. */
@RunWith(RobolectricTestRunner::class)
class AttachResumeTest {
    @Test fun anInterruptedUploadResumesFromThePartsTheServerHas() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        StandIn.signIn(app)
        // The app ran before, so Amara's profile is known when the queue resumes.
        Store.start(app)
        StandIn.waitFor("Amara's profile") { Store.data.value.me != null }
        // 2.5 parts of 1 MiB; the server already has part 0, as zeros, from the run that was cut off.
        val bytes = ByteArray(5 shl 19) { (it % 251 + 1).toByte() }
        // Creates the server-side upload that the queue will resume, sized to the whole file; uid
        // is its id.
        val uid = Net.postNow("/api/chat/uploads", JSONObject().put("channel", "dm-1-2").put("name", "notes.bin").put("size", bytes.size)).getString("id")
        // Part 0 is sent directly as 1,048,576 zero bytes, so the server holds that part and
        // nothing else before the app runs.
        Net.http.newCall(Request.Builder().url("${Net.BASE}/api/chat/uploads/$uid?part=0").header("X-Requested-With", "raldevio")
            .put(ByteArray(1 shl 20).toRequestBody("application/octet-stream".toMediaType())).build()).execute().close()
        // The queue reads the file's bytes from this copy under filesDir/outbox-files.
        val kept = File(app.filesDir, "outbox-files").apply { mkdirs() }.resolve("1-notes.bin").apply { writeBytes(bytes) }
        // Writes one queued job for dm-1-2 with the caption resumed. Its single file points at the
        // kept copy and at the server's upload uid, is marked ready, and has an empty done.
        File(app.filesDir, "uploads.json").writeText(JSONArray().put(JSONObject().put("id", "j1").put("ch", "dm-1-2").put("caption", "resumed")
            .put("replyTo", "").put("silent", false).put("hd", false).put("at", 1L).put("failed", "")
            .put("files", JSONArray().put(JSONObject().put("path", kept.path).put("name", "notes.bin").put("mime", "application/octet-stream")
                .put("size", bytes.size).put("uid", uid).put("done", "").put("ready", true)))).toString())
        // The activity starts only after the queue file and the kept copy are in place.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StandIn.waitFor("the resumed message", 20_000) { serverMsgs().any { it.optString("body") == "resumed" } }
        val id = serverMsgs().first { it.optString("body") == "resumed" }.getJSONArray("files").getJSONObject(0).getString("id")
        // Downloads the finished file through Net.fileUrl so its bytes can be compared part by
        // part.
        val got = Net.http.newCall(Request.Builder().url(Net.fileUrl(id)).build()).execute().use { it.body!!.bytes() }
        // Part 0 was not sent again (it is still the server's zeros); parts 1 and 2 are the file's.
        assertTrue(got.take(1 shl 20).all { it == 0.toByte() })
        // Bytes from offset 1,048,576 to the end, which are parts 1 and 2, must match the source
        // exactly.
        assertArrayEquals(bytes.copyOfRange(1 shl 20, bytes.size), got.copyOfRange(1 shl 20, got.size))
    }
}

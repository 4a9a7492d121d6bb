package co.raldevio.workspace

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.MediaFormat
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.lang.reflect.Proxy
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SessionDescription

/**
 * Calls and minutes (J29, J30) against the stand-in server. Amara (id 1) uses the app; Bekele (id 2)
 * plays his side over HTTP. One test per class below, as each class gets a JVM of its own: the
 * Calls, Store and Compose state of one call screen would stall the next in the same JVM.
 */
abstract class CallsBase {
    protected val ctx: Application get() = ApplicationProvider.getApplicationContext()
    protected val bekele by lazy { StandIn.Member(StandIn.BEKELE, StandIn.BEKELE_PASS) }
    private var since = 0L

    /** Amara signed in on Home, or in a chat when given one. */
    protected fun main(chat: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(ctx, MainActivity::class.java).also { i -> StandIn.signIn(ctx); chat?.let { i.data = Uri.parse(Net.BASE + "/#/messages/$it") } }).setup().get()

    /** The call screen the app asked the system for. */
    protected fun callScreen(): CallActivity {
        var i: Intent? = null
        StandIn.waitFor("the call screen") {
            i = generateSequence { shadowOf(ctx).nextStartedActivity }.firstOrNull { it.component?.className == CallActivity::class.java.name }
            i != null
        }
        return Robolectric.buildActivity(CallActivity::class.java, i).setup().get()
    }

    /** Amara's voice call in her DM with Bekele, started from the chat: its screen and id. */
    protected fun voiceCall(): Pair<CallActivity, String> {
        StandIn.click(main("dm-1-2"), "Voice call")
        val call = callScreen()
        StandIn.waitFor("the call started") { Calls.active }
        return call to Calls.ui.value.id
    }

    /** The next signal of this kind that reaches Bekele. */
    protected fun signal(id: String, kind: String): JSONObject {
        var hit: JSONObject? = null
        StandIn.waitFor("a $kind for Bekele") {
            val s = bekele.get("/api/calls/$id?since=$since").getJSONArray("signals")
            for (n in 0 until s.length()) s.getJSONObject(n).let { since = maxOf(since, it.getLong("id")); if (hit == null && it.getString("kind") == kind) hit = it }
            hit != null
        }
        return hit!!
    }

    /** Bekele's phone answering the offer (the org.webrtc stand-in builds the SDP). */
    protected fun answerFor(offer: String): String = runBlocking {
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(ctx).createInitializationOptions())
        val quiet = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PeerConnection.Observer::class.java)) { _, _, _ -> null } as PeerConnection.Observer
        val pc = PeerConnectionFactory.builder().createPeerConnectionFactory().createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), quiet)!!
        assertTrue(suspendCoroutine { pc.setRemoteDescription(SdpSetObserver(it), SessionDescription(SessionDescription.Type.OFFER, offer)) })
        val a = suspendCoroutine { pc.createAnswer(CreateSdpObserver(it), MediaConstraints()) }!!
        assertTrue(suspendCoroutine { pc.setLocalDescription(SdpSetObserver(it), a) })
        a.description
    }

    protected fun people(id: String) = bekele.get("/api/calls/$id").getJSONObject("people")
}

@RunWith(RobolectricTestRunner::class)
class CallsTest : CallsBase() {
    @Test fun aCallFromAChatJoinsAndTradesOfferAndAnswer() {
        val (call, id) = voiceCall()
        assertEquals("joined", people(id).getString("1"))
        assertEquals("ringing", people(id).getString("2"))
        bekele.post("/api/calls/$id/join")
        // The lower id offers: Amara.
        val offer = signal(id, "offer")
        assertEquals(1, offer.getInt("from"))
        val sdp = answerFor(offer.getJSONObject("data").getString("sdp"))
        bekele.post("/api/calls/$id/signal", JSONObject().put("to", 1).put("kind", "answer").put("data", JSONObject().put("sdp", sdp)))
        StandIn.waitFor("the link to Bekele") { Calls.ui.value.tiles.any { it.uid == 2 && it.state == "connected" } }
        assertTrue(Calls.ui.value.connectedAt > 0)
        // Her candidates follow, batched into one signal.
        assertTrue(signal(id, "ice").getJSONObject("data").getJSONArray("c").length() > 0)
        StandIn.click(call, "Hang up")
        StandIn.waitFor("the call over on the server") { bekele.get("/api/calls/$id").getBoolean("ended") }
        assertEquals("left", people(id).getString("1"))
    }

}

@RunWith(RobolectricTestRunner::class)
class CallsRingTest : CallsBase() {
    @Test fun aRingingCallIsAnsweredThenHungUp() {
        main()
        val id = bekele.post("/api/calls", JSONObject().put("channel", "dm-1-2").put("video", false)).getString("id")
        // The sync's calls open the ringing screen.
        val call = callScreen()
        StandIn.see(call, "Voice call")
        StandIn.click(call, "Answer")
        StandIn.waitFor("Amara in the call") { people(id).optString("1") == "joined" }
        StandIn.see(call, "Hang up")
        StandIn.click(call, "Hang up")
        StandIn.waitFor("the call over on the server") { bekele.get("/api/calls/$id").getBoolean("ended") }
        StandIn.waitFor("the screen closed") { call.isFinishing }
    }

}

@RunWith(RobolectricTestRunner::class)
class CallsDeclineTest : CallsBase() {
    @Test fun aDeclinedRingEndsTheCallAsDeclined() {
        main()
        val id = bekele.post("/api/calls", JSONObject().put("channel", "dm-1-2").put("video", true)).getString("id")
        val call = callScreen()
        StandIn.see(call, "Video call")
        StandIn.click(call, "Decline")
        StandIn.waitFor("the call declined") { bekele.get("/api/calls/$id").optString("how") == "declined" }
        assertTrue(call.isFinishing)
    }

}

@RunWith(RobolectricTestRunner::class)
class CallsShareTest : CallsBase() {
    @Test fun aSharedScreenRunsInTheCallServiceAsAMediaProjectionService() {
        val (call, id) = voiceCall()
        bekele.post("/api/calls/$id/join")
        signal(id, "offer")
        StandIn.click(call, "Share screen")
        shadowOf(call).receiveResult(shadowOf(call).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        // The consent goes to the call's service, which the system would start.
        val i = generateSequence { shadowOf(ctx).nextStartedService }.first { it.hasExtra("share") }
        val service = Robolectric.buildService(NativeCallService::class.java, i).create().startCommand(0, 1).get()
        assertTrue(service.foregroundServiceType and ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION != 0)
        assertTrue(Calls.sharing.value)
        assertTrue(signal(id, "state").getJSONObject("data").getBoolean("screen"))
        // The camera's button leaves the share on.
        StandIn.click(call, "Camera")
        assertTrue(signal(id, "state").getJSONObject("data").getBoolean("screen"))
    }
}

@RunWith(RobolectricTestRunner::class)
class MinutesTest : CallsBase() {
    @Test fun minutesTakenInACallReachTheServerAndFinish() {
        val amara = StandIn.Member(StandIn.AMARA, StandIn.AMARA_PASS)
        // The phone's Opus encoder: here it hands the 20 ms frames on as they are.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_OPUS, ShadowMediaCodec.CodecConfig(4096, 4096) { i, o -> o.put(i) })
        val (call, id) = voiceCall()
        bekele.post("/api/calls/$id/join")
        StandIn.click(call, "Take minutes")
        StandIn.waitFor("minutes on the server") { bekele.get("/api/calls/$id").getJSONObject("minutes").optInt("by") == 1 }
        StandIn.waitFor("some audio in the file") { File(ctx.filesDir, "minutes").listFiles()?.any { it.length() > 0 } == true }
        StandIn.click(call, "Hang up")
        // Teardown stops the minutes and sends the file's parts, then finishes them.
        StandIn.waitFor("the minutes received", 20_000) {
            amara.get("/api/notes").toString().contains("Minutes received")
        }
    }
}

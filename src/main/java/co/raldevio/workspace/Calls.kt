/*
 * Runs a group call as a mesh of WebRTC peer connections, one per other participant, and uses HTTP
 * endpoints for ringing, joining and signaling. start or answer first builds local media and calls
 * the server. begin then parses the ICE servers, routes audio, starts a foreground service and
 * launches the poll loop. Each poll reads participants and signals, connects to newcomers when our
 * id is lower, and passes offers, answers and ICE candidates to onSignal. The peers, local tracks,
 * screen-share objects and per-peer flags live in this object until teardown releases them and end
 * marks the UI as over.
 */
package co.raldevio.workspace

import android.content.Context
import android.content.Intent
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.projection.MediaProjection
import android.os.Build
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.MediaStreamTrack
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpParameters
import org.webrtc.RtpTransceiver
import org.webrtc.ScreenCapturerAndroid
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * The call engine: ringing, the media engine (WebRTC mesh — audio always,
 * camera opt-in), screen share and signaling.
 */
object Calls {
    /** Call UI state. */
    val ui = MutableStateFlow(CallUi())

    /** A call currently ringing for us — drives the incoming-call UI. */
    val incoming = MutableStateFlow<JSONObject?>(null)

    /**
     * Set once by init from the application context; factory(), camera(), audioMode() and
     * teardown() all read it, so init must run before any call starts.
     */
    lateinit var app: Context
    /**
     * One EGL context, created on first use and shared by the encoder and decoder factories and by
     * both SurfaceTextureHelpers.
     */
    val egl: EglBase by lazy { EglBase.create() }
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Dispatchers.Main runs every launched block on the main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The poll job; begin launches the adapt and clock loops with it as their parent, so
     * cancelling it in teardown stops all three.
     */
    private var loop: Job? = null

    // ── WebRTC ─────────────────────────────────────────────────
    private var factory: PeerConnectionFactory? = null
    /**
     * Filled by begin from the server's response and read by peer() for every new connection, so
     * it must be set before the first peer is made.
     */
    private var ice = listOf<PeerConnection.IceServer>()
    /**
     * Keyed by the other participant's user id; peer() returns an existing entry, so each user has
     * at most one connection.
     */
    private val peers = HashMap<Int, Peer>()
    private var audio: AudioTrack? = null
    private var audioSrc: AudioSource? = null
    private var video: VideoTrack? = null
    private var videoSrc: VideoSource? = null
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    /**
     * The camera track for the local preview, or null while the camera is off.
     */
    val localVideo = MutableStateFlow<VideoTrack?>(null)

    // ── Screen share ──
    private var screenCap: ScreenCapturerAndroid? = null
    /**
     * These four exist only while a screen share runs; senders prefer screenTrack over the camera
     * track whenever it is non-null.
     */
    private var screenHelper: SurfaceTextureHelper? = null
    private var screenSrc: VideoSource? = null
    private var screenTrack: VideoTrack? = null
    val sharing = MutableStateFlow(false)

    // ── State + quality ──
    private var people = mapOf<Int, String>()
    /**
     * The cam and mic states each peer last announced in a "state" signal; refresh treats a
     * missing key as on.
     */
    private val camOf = HashMap<Int, Boolean>()
    private val micOf = HashMap<Int, Boolean>()
    /**
     * Quality level per peer id, from 0 (best) to 2 (worst); adapt removes entries for peers that
     * are gone.
     */
    val level = java.util.concurrent.ConcurrentHashMap<Int, Int>()

    /**
     * Highest signal id seen so far; poll sends it as ?since= so that only newer signals come
     * back.
     */
    private var since = 0L

    /**
     * adapt sets this back to false whenever there are no peers.
     */
    val weak: MutableStateFlow<Boolean> = MutableStateFlow(false)
    /**
     * True from begin, which sets a non-empty id, until end sets over; a call that ended keeps its
     * id but is not active.
     */
    val active get() = ui.value.id.isNotEmpty() && !ui.value.over

    /**
     * Only the first call takes effect; any later context is ignored.
     */
    fun init(ctx: Context) { if (::app.isInitialized) return; app = ctx.applicationContext }

    /**
     * Builds the factory once and caches it; initialize() has to run before the builder is used.
     */
    private fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions())
        // The two true flags turn on the Intel VP8 encoder and the H.264 high profile.
        val f = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
        factory = f
        return f
    }

    // ── Lifecycle ──────────────────────────────────────────────

    /** Start dialing a workspace-channel call. */
    suspend fun start(channel: String, wantVideo: Boolean, title: String): String? {
        // Returns null on success or an error message; while another call is active it returns
        // null and does nothing.
        if (active) return null
        try {
            Store.ensureMe()
            // Media comes first so the "video" flag sent below reflects whether a camera actually
            // opened, since camera() can fail and leave video null.
            media(wantVideo)
            val res = Net.post("/api/calls", JSONObject().put("channel", channel).put("video", video != null))
            // Joins explicitly only if the server's people map does not already list us as joined;
            // for example, self id 7 with {"7":"joined"} skips the join.
            val selfId = Store.data.value.me?.id ?: 0
            val people = res.optJSONObject("people")
            if (people?.optString(selfId.toString()) != "joined") {
                Net.post("/api/calls/${res.getString("id")}/join")
            }
            // Ringback starts only after begin has set the UI and started polling.
            begin(res, title)
            Tones.ringback(true)
            return null
        } catch (e: Exception) {
            // Releases whatever media() created when any server call throws.
            teardown()
            return e.message ?: "Couldn't start the call."
        }
    }

    /** Answer an incoming call. */
    suspend fun answer(id: String, wantVideo: Boolean, title: String): String? {
        // Ringing stops and the incoming prompt clears before any check, so even a refused answer
        // silences the ring.
        Tones.ringing(false); incoming.value = null
        // Answering the call that is already active counts as success; answering while another
        // call is active returns an error.
        if (ui.value.id == id && active) return null
        if (active) return "Hang up the other call first."
        try {
            Store.ensureMe()
            media(wantVideo)
            val res = Net.post("/api/calls/$id/join")
            begin(res, title)
            return null
        } catch (e: Exception) {
            teardown()
            return e.message ?: "Couldn't join the call."
        }
    }

    /**
     * Local ringing stops at once, and the server call runs in the background.
     */
    fun decline(id: String) {
        Tones.ringing(false); incoming.value = null
        scope.launch { declineCall(id) }
    }

    /** Hang up — and cancel a call that was never answered. */
    fun hangup() {
        val id = ui.value.id
        if (id.isEmpty()) return
        // A call is cancelled rather than ended if connectedAt was never set.
        val cancel = ui.value.connectedAt == 0L   // never connected
        // Sends "bye" before end(), because teardown clears peers; sig reads the call id
        // immediately, while it is still set.
        peers.keys.toList().forEach { sig(it, "bye", JSONObject()) }
        scope.launch { hangupCall(id, cancel) }
        end("Call ended")
    }

    private fun end(why: String) {
        // Connected time in whole seconds, for example a call connected 125 s ago gives status
        // "Call ended · 2:05"; a call that never connected has no duration.
        val secs = if (ui.value.connectedAt > 0) (System.currentTimeMillis() - ui.value.connectedAt) / 1000 else 0L
        teardown()
        // The copy keeps id, so the request below and the over state still refer to this call.
        ui.value = ui.value.copy(status = why + if (secs > 0) " · " + mmss(secs) else "", tiles = emptyList(), connectedAt = 0L, over = true)
        scope.launch { runCatching { Net.post("/api/calls/" + ui.value.id + "/end") } }
    }

    /**
     * Minutes are not wrapped into hours: 65 gives "1:05" and 3600 gives "60:00".
     */
    fun mmss(s: Long) = "%d:%02d".format(s / 60, s % 60)

    // ── Audio ──────────────────────────────────────────────────

    /** The local audio track and every remote one. */
    fun audioTracks(): List<AudioTrack> =
        (listOfNotNull(audio) + peers.values.mapNotNull { it.remoteAudio })

    /**
     * Ends the share first so its "state" signal reaches peers still in the map, then cancels
     * polling, closes connections, stops capture before disposing, and disposes tracks before
     * their sources; the UI state is left to the caller.
     */
    private fun teardown() {
        Minutes.stop(app)
        stopShare()
        Tones.ringback(false); Tones.ringing(false)
        loop?.cancel(); loop = null
        peers.values.forEach { try { it.pc.close() } catch (_: Exception) {} }
        peers.clear()
        try { capturer?.stopCapture() } catch (_: Exception) {}
        capturer?.dispose(); capturer = null; helper?.dispose(); helper = null
        video?.dispose(); video = null; videoSrc?.dispose(); videoSrc = null
        audio?.dispose(); audio = null; audioSrc?.dispose(); audioSrc = null
        localVideo.value = null
        camOf.clear(); micOf.clear()
        audioMode(false, false)
        app.stopService(Intent(app, NativeCallService::class.java))
    }

    /**
     * Always makes an audio track with echo cancellation, noise suppression and gain control; the
     * camera is tried only when wanted, and a failure just leaves video null.
     */
    private fun media(wantVideo: Boolean) {
        val f = factory()
        val cons = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
        }
        audioSrc = f.createAudioSource(cons)
        audio = f.createAudioTrack("a0", audioSrc)
        if (wantVideo) camera(true)
    }

    /**
     * Uses the first camera with the requested facing, or else any camera, and returns false when
     * there is none or no capturer is made; capture runs at 480x360 and 15 fps.
     */
    private fun camera(front: Boolean): Boolean {
        val enumerator = Camera2Enumerator(app)
        val name = enumerator.deviceNames.firstOrNull { enumerator.isFrontFacing(it) == front }
            ?: enumerator.deviceNames.firstOrNull() ?: return false
        val cap = enumerator.createCapturer(name, null) ?: return false
        val f = factory()
        helper = SurfaceTextureHelper.create("cam", egl.eglBaseContext)
        videoSrc = f.createVideoSource(false)
        cap.initialize(helper, app, videoSrc!!.capturerObserver)
        cap.startCapture(480, 360, 15)
        capturer = cap
        video = f.createVideoTrack("v0", videoSrc)
        localVideo.value = video
        return true
    }

    /**
     * Turns the camera off by releasing capture and the track, or on by opening the camera with
     * the current facing; the announced cam stays true while sharing, so peers keep drawing the
     * share.
     */
    fun toggleCam() {
        if (video != null) {
            try { capturer?.stopCapture() } catch (_: Exception) {}
            capturer?.dispose(); capturer = null; helper?.dispose(); helper = null
            // Detaches the camera track from every sender before the track is disposed; a screen
            // share keeps the senders.
            if (!sharing.value) peers.values.forEach { it.vx?.sender?.setTrack(null, false) }
            video?.dispose(); video = null; videoSrc?.dispose(); videoSrc = null
            localVideo.value = null
        } else {
            // If the camera fails to open nothing changes, but the "state" signal still goes out
            // with cam false.
            if (camera(ui.value.front)) {
                if (!sharing.value) peers.values.forEach { it.vx?.sender?.setTrack(video, false) }
                audioMode(true, true)   // video calls speak through the loudspeaker
            }
        }
        everyone("state", JSONObject().put("cam", video != null || sharing.value).put("screen", sharing.value))
        // Switching the camera on forces the speaker flag on; switching it off keeps the current
        // speaker flag.
        ui.value = ui.value.copy(camOn = video != null, speaker = if (video != null) true else ui.value.speaker)
    }

    /** Share the screen with the MediaProjection permission result. */
    fun beginShare(data: Intent) {
        // One share at a time, and only during an active call.
        if (screenCap != null || !active) return
        try {
            val f = factory()
            val cap = ScreenCapturerAndroid(data, ShareStopCallback())
            screenHelper = SurfaceTextureHelper.create("screen", egl.eglBaseContext)
            val src = f.createVideoSource(true)
            cap.initialize(screenHelper, app, src.capturerObserver)
            val dm = app.resources.displayMetrics
            // Caps the longer screen side at 1280 px, and /2*2 rounds each side down to an even
            // number; for example, 1080x2340 gives scale 0.547, so the capture is 590x1280 at 8
            // fps.
            val scale = min(1.0, 1280.0 / max(dm.widthPixels, dm.heightPixels))
            cap.startCapture((dm.widthPixels * scale).toInt() / 2 * 2, (dm.heightPixels * scale).toInt() / 2 * 2, 8)
            screenCap = cap
            screenSrc = src
            screenTrack = f.createVideoTrack("screen0", src)
            // The screen takes over the camera's video sender on every peer.
            peers.values.forEach { it.vx?.sender?.setTrack(screenTrack, false) }
            everyone("state", JSONObject().put("cam", true).put("screen", true))
            sharing.value = true
        } catch (_: Exception) { stopShare() }
    }

    /**
     * Releases any share objects. Only if a share was on does it hand the senders back to the
     * camera track (null with the camera off) and announce the new state.
     */
    fun stopShare() {
        try { screenCap?.stopCapture() } catch (_: Exception) {}
        screenCap?.dispose(); screenCap = null
        screenHelper?.dispose(); screenHelper = null
        screenTrack?.dispose(); screenTrack = null
        screenSrc?.dispose(); screenSrc = null
        if (sharing.value) {
            sharing.value = false
            peers.values.forEach { it.vx?.sender?.setTrack(video, false) }
            everyone("state", JSONObject().put("cam", video != null).put("screen", false))
        }
    }

    /**
     * Works only while the camera capturer exists; the front flag flips at once without waiting
     * for the switch to finish.
     */
    fun flip() {
        val cap = capturer ?: return
        cap.switchCamera(null)
        ui.value = ui.value.copy(front = !ui.value.front)
    }

    /**
     * A disabled track stops sending audio without renegotiation, and the new mic state is
     * announced to every peer.
     */
    fun toggleMute() {
        val next = !ui.value.muted
        audio?.setEnabled(!next)
        everyone("state", JSONObject().put("mic", !next))
        ui.value = ui.value.copy(muted = next)
    }

    /**
     * Also puts audio into communication mode, in case it was still normal.
     */
    fun toggleSpeaker() {
        val next = !ui.value.speaker
        audioMode(true, next)
        ui.value = ui.value.copy(speaker = next)
    }

    /** Audio routing: communication mode on the speaker or the earpiece. */
    private fun audioMode(on: Boolean, speaker: Boolean) {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (!on) {
            if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
            am.mode = AudioManager.MODE_NORMAL
            return
        }
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        if (Build.VERSION.SDK_INT >= 31) {
            val type = if (speaker) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
            am.availableCommunicationDevices.find { it.type == type }?.let { am.setCommunicationDevice(it) }
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = speaker
        }
    }

    // ── Call runtime ───────────────────────────────────────────

    private fun begin(res: JSONObject, title: String) {
        // Each server entry gives "urls" as either a string or an array, for example a single
        // string becomes a one-element list; username and credential are set only when present.
        ice = (res.optJSONArray("ice") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                val urls = when (val u = o.opt("urls")) {
                    is JSONArray -> (0 until u.length()).map { u.getString(it) }
                    else -> listOf(u.toString())
                }
                PeerConnection.IceServer.builder(urls).let { b ->
                    if (o.has("username")) b.setUsername(o.optString("username"))
                    if (o.has("credential")) b.setPassword(o.optString("credential"))
                    b.createIceServer()
                }
            }
        }
        // Zero makes the first poll fetch every signal of this call.
        since = 0
        val wantVideo = video != null
        // Starts with status "Calling…" until refresh replaces it; a call with the camera on
        // starts on the speaker.
        ui.value = CallUi(id = res.getString("id"), channel = res.optString("channel"), title = title, status = "Calling…", video = res.optBoolean("video"), camOn = wantVideo, speaker = wantVideo, host = res.optInt("host"))
        audioMode(true, wantVideo)
        // Foreground service keeps the mic + WebRTC alive while the app
        // is backgrounded.
        val service = Intent(app, NativeCallService::class.java)
        // API 26 and above need startForegroundService for a service started in the background.
        if (Build.VERSION.SDK_INT >= 26) app.startForegroundService(service) else app.startService(service)
        // Cancels any earlier loop so that only one poll loop runs.
        loop?.cancel()
        // Only one poll loop runs. The adapt and clock loops below run under it, so they stop
        // with it, or by themselves once the call is no longer active.
        loop = scope.launch { beginPoll() }
        // Re-tunes the video senders to the link.
        scope.launch(loop!!) { adaptLoop() }
        // Ticks the call clock.
        scope.launch(loop!!) { refreshLoop() }
    }

    /** The poll: participants, signals, minutes, end. */
    suspend fun poll() {
        // Runs until end() makes the call inactive; any exception in a round is swallowed, so a
        // network failure just retries after the delay.
        while (active) {
            try {
                val r = Net.get("/api/calls/${ui.value.id}?since=$since")
                val pmap = r.optJSONObject("people") ?: JSONObject()
                // Keys that are not numeric user ids are dropped.
                people = pmap.keys().asSequence().mapNotNull { k -> k.toIntOrNull()?.let { it to pmap.getString(k) } }.toMap()
                val min = r.optJSONObject("minutes")?.optInt("by") ?: 0
                if (min != ui.value.minutesBy) ui.value = ui.value.copy(minutesBy = min)
                val signals = r.optJSONArray("signals") ?: JSONArray()
                for (i in 0 until signals.length()) {
                    signals.getJSONObject(i).let { s ->
                        since = max(since, s.optLong("id"))
                        onSignal(s)
                    }
                }
                val selfId = Store.data.value.me?.id ?: 0
                // Connect to newcomers — deterministic caller (lower id).
                people.forEach { (uid, state) ->
                    if (uid == selfId) return@forEach
                    // Only the lower id creates the connection and offers, so two participants
                    // never offer at once; with ids 3 and 8, 3 offers, and 8 makes its Peer when
                    // the offer arrives through onSignal.
                    if (state == "joined" && uid !in peers && selfId < uid) peer(uid).also { offer(it, false) }
                    // Anyone who is no longer "joined" loses their connection and tile.
                    if (state != "joined" && uid in peers) drop(uid)
                }
                if (people[selfId] == "removed") { end("You were removed from the call"); break }
                if (r.optBoolean("ended")) {
                    // The server's "how" picks the final status, and any other value shows "Call
                    // ended".
                    end(when (r.optString("how")) { "declined" -> "Declined"; "missed" -> "No answer"; else -> "Call ended" })
                    break
                }
                refresh()
            } catch (_: Exception) {}
            val selfId = Store.data.value.me?.id ?: 0
            val others = people.filterKeys { it != selfId && people[it] == "joined" }
            // Polls every 6 s once every other joined participant has a connected peer, otherwise
            // every 1.5 s, including when nobody else has joined.
            delay(if (others.isNotEmpty() && others.keys.all { peers[it]?.connected == true }) 6000 else 1500)
        }
    }

    /** Re-tune every peer's video sender to the measured uplink. */
    fun adapt() {
        // Drops levels for peers that are gone, so a returning peer is treated as new.
        level.keys.retainAll(peers.keys)
        if (peers.isEmpty()) weak.value = false
        peers.values.toList().forEach { p ->
            try {
                // Reads outgoing bitrate and round-trip time from the nominated candidate pair,
                // and loss and round-trip time from the remote report on our video; the larger
                // round-trip time wins, and out stays -1 when no bitrate is reported.
                p.pc.getStats { report ->
                    var out = -1.0; var loss = 0.0; var rtt = 0.0
                    for (s in report.statsMap.values) {
                        val m = s.members
                        if (s.type == "candidate-pair" && m["nominated"] == true) {
                            (m["availableOutgoingBitrate"] as? Number)?.toDouble()?.let { out = it }
                            (m["currentRoundTripTime"] as? Number)?.toDouble()?.let { rtt = max(rtt, it) }
                        }
                        if (s.type == "remote-inbound-rtp" && m["kind"] == "video") {
                            (m["fractionLost"] as? Number)?.toDouble()?.let { loss = it }
                            (m["roundTripTime"] as? Number)?.toDouble()?.let { rtt = max(rtt, it) }
                        }
                    }
                    // For example, out 300 000 gives 1, out 1 000 000 with loss 0.13 gives 2, and
                    // out -1 with rtt 0.5 gives 1; a missing bitrate falls outside both ranges.
                    var want = when {
                        out in 0.0..180_000.0 || loss > 0.12 || rtt > 0.9 -> 2
                        out in 0.0..450_000.0 || loss > 0.05 || rtt > 0.45 -> 1
                        else -> 0
                    }
                    val cur = level[p.uid] ?: 0
                    // Degrading jumps straight to the worse level, but improving moves one level
                    // per 4-second tick. For example, a peer at 2 whose link now measures 0 goes
                    // to 1, and reaches 0 on the next tick.
                    if (want < cur) want = cur - 1   // recover one step at a time
                    // The update also runs for a peer with no level yet, so a new peer gets an
                    // initial setting even at level 0.
                    if (want != cur || !level.containsKey(p.uid)) scope.launch { adaptQualityUpdate(p, want) }
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * Uses the sender that carries a video track, or else the peer's video transceiver, and
     * returns when there is neither.
     */
    fun setQuality(p: Peer, lv: Int) {
        val sender = (p.pc.senders.find { it.track()?.kind() == "video" } ?: p.vx?.sender) ?: return
        try {
            val params = sender.parameters
            params.encodings.forEach { e ->
                e.maxBitrateBps = if (lv == 0) 700_000 else if (lv == 1) 300_000 else 110_000
                e.maxFramerate = if (lv == 0) 15 else if (lv == 1) 12 else 8
                e.scaleResolutionDownBy = if (lv == 0) 1.0 else if (lv == 1) 1.5 else 2.5
            }
            // Camera video balances resolution against framerate; a screen
            // share keeps the default preference.
            if (screenTrack == null) params.degradationPreference = RtpParameters.DegradationPreference.BALANCED
            // Any failure to read or apply the parameters is swallowed, leaving the sender as it
            // was.
            sender.setParameters(params)
        } catch (_: Exception) {}
    }

    fun refresh() {
        // A call that is over keeps its last status and tiles.
        if (ui.value.over) return
        // Tiles cover only other participants who are joined or ringing; a connected peer shows as
        // "connected" whatever the server says.
        val selfId = Store.data.value.me?.id ?: 0
        val members = Store.data.value.people
        val tiles = people.filter { (uid, st) -> uid != selfId && st in listOf("joined", "ringing") }.map { (uid, raw) ->
            val p = peers[uid]
            var st = raw
            if (p?.connected == true) st = "connected"
            // A camera shows only when the peer has not turned it off and
            // its track is there, so a mute is not left frozen on the last frame.
            val drawn = if (camOf[uid] == false) null else p?.remoteVideo
            // Unknown members show as "Someone", the camera flag needs both no "off" announcement
            // and a remote track, and the mic counts as on unless announced off.
            Tile(uid, members[uid]?.name ?: "Someone", st, p?.remoteVideo, camOf[uid] != false && drawn != null, micOf[uid] != false)
        }
        // The clock shows only when some peer is connected and connectedAt is set; otherwise
        // "Connecting…" if connections exist, else "Calling…".
        val connected = peers.values.any { it.connected } && ui.value.connectedAt > 0
        val chip = if (connected) mmss((System.currentTimeMillis() - ui.value.connectedAt) / 1000) else if (peers.isNotEmpty()) "Connecting…" else "Calling…"
        ui.value = ui.value.copy(tiles = tiles, status = chip)
    }

    /** Send a signaling message to one peer. */
    fun sig(to: Int, kind: String, data: JSONObject) {
        // The call id is read now, not when the coroutine runs.
        val id = ui.value.id
        scope.launch { postSignal(id, to, kind, data) }
    }
    /**
     * Only peers present now receive it; a peer added later does not get this state.
     */
    private fun everyone(kind: String, data: JSONObject) = peers.keys.forEach { sig(it, kind, data) }

    /** Send a floating reaction to everyone in the call. */
    fun react(e: String) {
        val id = ui.value.id
        scope.launch { postReact(id, e) }
    }

    /** The peer connection to one participant, made on first use. */
    private fun peer(uid: Int): Peer {
        // Every connection bundles all media on one transport, requires RTCP mux, uses Unified
        // Plan and keeps gathering candidates as the network changes.
        peers[uid]?.let { return it }
        val cfg = PeerConnection.RTCConfiguration(ice).apply {
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }
        // The observer captures ref before the Peer exists. Every callback that reads it is
        // posted to the main scope, and peer() runs there too, so ref is assigned before any of
        // them runs.
        val ref = Ref.ObjectRef<Peer>()
        // Throws if the factory returns no connection; poll's catch swallows that for the round.
        val pc = factory().createPeerConnection(cfg, PeerObserver(ref)) ?: throw IllegalStateException("No connection")
        val p = Peer(uid, pc)
        ref.element = p
        // The audio track joins stream "s0", which is the same stream id the video transceiver
        // uses.
        audio?.let { pc.addTrack(it, listOf("s0")) }
        val selfId = Store.data.value.me?.id ?: 0
        // The lower id owns the video transceiver.
        if (selfId < uid) {
            val vx = pc.addTransceiver(
                MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV, listOf("s0")),
            )
            // A new transceiver sends the screen while sharing, otherwise the camera, or nothing
            // when both are null.
            vx.sender.setTrack(screenTrack ?: video, false)
            p.vx = vx
        }
        // Stored only after the tracks are attached, so a failure above leaves no entry.
        peers[uid] = p
        return p
    }

    /** Batches local ICE candidates that arrive close together into one signal. */
    fun queueIce(p: Peer, c: IceCandidate) {
        // Debounces candidates. Each new one cancels the pending send, and the batch goes out 250
        // ms after the last candidate. Everything gathered up to that point is sent in a single
        // "ice" signal.
        p.out.add(JSONObject().put("candidate", c.sdp).put("sdpMid", c.sdpMid).put("sdpMLineIndex", c.sdpMLineIndex))
        p.outJob?.cancel()
        p.outJob = scope.launch { sendIceBatch(p) }
    }

    /**
     * Closes and removes the connection if present; the tiles are rebuilt either way.
     */
    private fun drop(uid: Int) {
        peers.remove(uid)?.let { try { it.pc.close() } catch (_: Exception) {} }
        refresh()
    }

    /** ICE restart: the lower id re-offers, the other asks it to. */
    fun restart(p: Peer) {
        // restarts values 0 to 4 pass the check, so this method starts at most five restarts per
        // peer; the higher id only asks, and the lower id's onSignal answers with offer(p, true).
        if (active && p.restarts <= 4) {
            p.restarts++
            if ((Store.data.value.me?.id ?: 0) < p.uid) {
                scope.launch { restartJob(p) }
            } else {
                sig(p.uid, "state", JSONObject().put("restart", 1))
            }
        }
    }

    /** Rewrites the Opus fmtp line for low-bitrate mono speech. */
    private fun tune(sdp: String): String {
        // Leaves the SDP unchanged when it has no Opus codec; otherwise it rewrites only the fmtp
        // line for Opus's payload type.
        val pt = Regex("a=rtpmap:(\\d+) opus/", RegexOption.IGNORE_CASE).find(sdp)?.groupValues?.get(1) ?: return sdp
        // Each matched fmtp line keeps its other parameters and replaces the listed ones with
        // fixed values, for example "minptime=10;stereo=1" becomes
        // "minptime=10;useinbandfec=1;usedtx=1;maxaveragebitrate=24000;stereo=0;sprop-stereo=0;maxplaybackrate=16000";
        // only lines ending in \r\n match.
        return Regex("a=fmtp:$pt (.*)\r\n").replace(sdp) { m ->
            val kept = m.groupValues[1].split(";").filter {
                !Regex("^(useinbandfec|usedtx|maxaveragebitrate|stereo|sprop-stereo|maxplaybackrate)=").containsMatchIn(it.trim())
            }
            "a=fmtp:$pt " + (kept + listOf("useinbandfec=1", "usedtx=1", "maxaveragebitrate=24000", "stereo=0", "sprop-stereo=0", "maxplaybackrate=16000")).joinToString(";") + "\r\n"
        }
    }

    /**
     * Suspends until the observer resumes with the description, or with null, which makes callers
     * stop.
     */
    private suspend fun create(pc: PeerConnection, isOffer: Boolean, c: MediaConstraints): SessionDescription? = suspendCoroutine { cont ->
        val o = CreateSdpObserver(cont)
        if (isOffer) pc.createOffer(o, c) else pc.createAnswer(o, c)
    }

    /**
     * Suspends until the observer reports whether the description was applied.
     */
    private suspend fun set(pc: PeerConnection, d: SessionDescription, local: Boolean): Boolean = suspendCoroutine { cont ->
        val o = SdpSetObserver(cont)
        if (local) pc.setLocalDescription(o, d) else pc.setRemoteDescription(o, d)
    }

    suspend fun offer(p: Peer, iceRestart: Boolean) {
        val c = MediaConstraints()
        // Only restarts add the IceRestart constraint; a first offer uses empty constraints.
        if (iceRestart) c.mandatory.add(MediaConstraints.KeyValuePair("IceRestart", "true"))
        val d = create(p.pc, true, c) ?: return
        // The tuned SDP is both set locally and signaled, so both sides see the same Opus
        // parameters; nothing is sent if setting it fails.
        val tuned = SessionDescription(d.type, tune(d.description))
        if (set(p.pc, tuned, true)) sig(p.uid, "offer", JSONObject().put("sdp", tuned.description))
    }

    /**
     * "state", "react" and "bye" are handled without creating a connection; every other kind goes
     * through peer(from), which is how the higher id gets its Peer when the first offer arrives.
     */
    private suspend fun onSignal(s: JSONObject) {
        val from = s.optInt("from")
        val kind = s.optString("kind")
        val data = s.optJSONObject("data") ?: JSONObject()
        when (kind) {
            "state" -> {
                if (data.has("restart")) {
                    val p = peers[from]
                    // Only the lower id acts on a restart request, by re-offering with an ICE
                    // restart.
                    if (p != null && (Store.data.value.me?.id ?: 0) < from) offer(p, true)
                    return
                }
                if (data.has("cam")) camOf[from] = data.optBoolean("cam")
                if (data.has("mic")) micOf[from] = data.optBoolean("mic")
                refresh()
                return
            }
            "react" -> { Reacts.show(from, data.optString("e")); return }
            "bye" -> { drop(from); return }
        }
        val p = peer(from)
        when (kind) {
            "answer" -> {
                // An answer applies only while our offer is outstanding, so late or duplicate
                // answers are ignored; queued candidates are flushed in either case.
                if (p.pc.signalingState() == PeerConnection.SignalingState.HAVE_LOCAL_OFFER) {
                    set(p.pc, SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")), false)
                }
                p.pend.forEach { p.pc.addIceCandidate(it) }
                p.pend.clear()
            }
            "ice" -> {
                // Candidates arrive batched in the "c" array of one signal.
                val arr = data.optJSONArray("c") ?: JSONArray()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    val c = IceCandidate(o.optString("sdpMid"), o.optInt("sdpMLineIndex"), o.optString("candidate"))
                    // Candidates wait until the remote description is set.
                    if (p.pc.remoteDescription != null) p.pc.addIceCandidate(c) else p.pend.add(c)
                }
            }
            "offer" -> {
                // If the offer cannot be applied there is no answer and queued candidates stay
                // queued.
                if (!set(p.pc, SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")), false)) return
                // Answer on the offerer's video transceiver.
                val t = p.pc.transceivers.find { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }
                // On the answering side the offerer's video transceiver appears once the offer is
                // set; it is adopted, made two-way and given the screen or camera track, and the t
                // != p.vx check skips this on later offers such as restarts.
                if (t != null && t != p.vx) {
                    t.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                    t.sender.setStreams(listOf("s0"))
                    t.sender.setTrack(screenTrack ?: video, false)
                    p.vx = t
                }
                val a = create(p.pc, false, MediaConstraints()) ?: return
                val tuned = SessionDescription(a.type, tune(a.description))
                if (set(p.pc, tuned, true)) sig(from, "answer", JSONObject().put("sdp", tuned.description))
                // Flushing only after the local answer is set means every queued candidate now has
                // a remote description to attach to.
                p.pend.forEach { p.pc.addIceCandidate(it) }
                p.pend.clear()
            }
        }
    }

    /** Calls ringing for us: opens the incoming-call screen, or stops ringing when none are left. */
    fun ringing(arr: JSONArray) {
        // Reacts only when no call is active and uses just the first ringing call; the same id
        // seen again is ignored, so repeated polls don't reopen the screen.
        if (!active && arr.length() != 0) {
            val c = arr.getJSONObject(0)
            if (incoming.value?.optString("id") == c.optString("id")) return
            incoming.value = c
            Tones.ringing(true)
            CallActivity.open(app, c.optString("id"), true, c.optBoolean("video"), c.optString("by"))
            return
        }
        // An empty list clears a shown prompt and stops ringing; a non-empty list during an active
        // call changes nothing.
        if (arr.length() == 0 && incoming.value != null) {
            incoming.value = null
            Tones.ringing(false)
        }
    }

    /**
     * Holds per-connection state: vx is the video transceiver this side created or adopted, pend
     * holds incoming candidates waiting for a remote description, out and outJob hold the outgoing
     * candidate batch, and restarts counts ICE restarts for restart().
     */
    class Peer(val uid: Int, val pc: PeerConnection) {
        var vx: RtpTransceiver? = null
        var remoteAudio: AudioTrack? = null
        var remoteVideo: VideoTrack? = null
        val pend = ArrayList<IceCandidate>()
        val out = ArrayList<JSONObject>()
        var outJob: Job? = null
        var connected = false
        var restarts = 0
    }
}

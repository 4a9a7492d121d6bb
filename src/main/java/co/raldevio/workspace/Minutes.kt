package co.raldevio.workspace

import android.content.Context
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.webrtc.AudioTrack
import org.webrtc.AudioTrackSink

/**
 * Taking minutes on the phone, as Opus in a WebM file.
 *
 * Every audio track of the call, our own microphone too, is listened to here and mixed on
 * this device: a timer pulls 20 ms frames out of each source's queue and
 * adds them up.
 *
 * The finished file waits in the app's own storage until it has been
 * sent, one part after the other.
 */
object Minutes {
    val on = MutableStateFlow(false)

    @Volatile
    private var running = false
    private var mid = ""

    private const val RATE = 16_000
    private const val FRAME = RATE / 50 // 20 ms of mono 16-bit is 320 samples

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // One queue per audio track, filled from the WebRTC audio threads.
    private class Source { val q = ArrayDeque<Short>() }
    /**
     * Both the audio threads and the mixer use this map, always under its own lock.
     */
    private val sources = HashMap<Any, Source>()
    private val sinks = HashMap<AudioTrack, AudioTrackSink>()

    private var codec: MediaCodec? = null
    private var muxer: MediaMuxer? = null
    private var file: File? = null
    private var track = -1
    // The mix loop, and the last stop's flush: a stop waits for the mixer, a start for the flush.
    private var mixing: Job? = null
    private var stopping: Job? = null

    private fun dir(ctx: Context) = File(ctx.filesDir, "minutes").apply { mkdirs() }

    fun supported() = Build.VERSION.SDK_INT >= 29

    /**
     * Start on this phone. Returns null on success, otherwise the sentence
     * that belongs under the button.
     */
    suspend fun start(ctx: Context, callId: String): String? {
        // A second start while recording does nothing and reports success.
        if (running) return null
        stopping?.join()
        if (!supported()) return "Taking minutes needs Android 10 or newer: someone on a computer or a newer phone can take them."
        try {
            val o = Net.post("/api/calls/$callId/minutes")
            mid = o.getString("id")

            val f = File(dir(ctx), "$mid.webm")
            file = f
            val fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, RATE, 1).apply {
                setInteger(MediaFormat.KEY_BIT_RATE, 16_000) // 16 kbit/s
            }
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS).apply {
                configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                start()
            }
            muxer = MediaMuxer(f.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            track = -1
            synchronized(sources) { sources.clear() }
            running = true
            on.value = true
            // Note that this recording is in progress.
            ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit().putString("minutes.$mid", "recording").apply()

            // Everyone's audio already arrives here: listen to it all.
            for (t in Calls.audioTracks()) listen(t)

            mixing = scope.launch { mix() }
            return null
        } catch (e: Exception) {
            stopQuietly()
            return e.message ?: "Couldn't start taking minutes."
        }
    }

    /** A remote audio track arrived while we're recording: get its sound too. */
    fun listen(t: AudioTrack) {
        // Each track is listened to at most once, and only while recording.
        if (!running || sinks.containsKey(t)) return
        val s = Source()
        synchronized(sources) { sources[t] = s }
        val sink = AudioTrackSink { data, bits, rate, ch, frames, _ ->
            if (bits != 16 || rate <= 0) return@AudioTrackSink
            feed(s, data, rate, ch, frames)
        }
        try { t.addSink(sink); sinks[t] = sink } catch (_: Exception) {}
    }

    // Resample whatever arrives down to 16 kHz mono with a plain average.
    private fun feed(s: Source, data: ByteBuffer, rate: Int, ch: Int, frames: Int) {
        // The copy has its own position and byte order, so the caller's buffer is left as it was.
        val buf = data.duplicate().order(ByteOrder.LITTLE_ENDIAN).apply { rewind() }.asShortBuffer()
        val step = rate.toDouble() / RATE // input frames per output frame
        // 480 frames at 48 kHz give 160 samples, which is 10 ms.
        val outN = (frames / step).toInt()
        synchronized(sources) {
            for (i in 0 until outN) {
                val from = (i * step).toInt()
                // Each output sample reads at least one input frame and never past the last one.
                // At 48 kHz step is 3, so sample 0 averages frames 0 to 2 over all channels.
                val to = (((i + 1) * step).toInt()).coerceAtLeast(from + 1).coerceAtMost(frames)
                var sum = 0L
                var n = 0
                for (f in from until to) for (c in 0 until ch) {
                    val idx = f * ch + c
                    // Samples beyond the buffer limit do not count toward the average.
                    if (idx < buf.limit()) { sum += buf[idx]; n++ }
                }
                s.q.addLast(if (n > 0) (sum / n).toInt().toShort() else 0)
            }
            // Keep at most a second of audio per source.
            while (s.q.size > RATE) s.q.removeFirst()
        }
    }

    // Pull one frame off every source each tick, add them, clip, encode.
    private suspend fun mix() {
        var sent = 0L // samples handed to the encoder so far
        val start = System.nanoTime()
        val tick = ShortArray(FRAME)
        while (running) {
            // Samples the clock says should have gone out by now.
            val behind = ((System.nanoTime() - start) / 1e9 * RATE).toLong()
            // Encodes every frame the clock says is due, so a late tick catches up in one go.
            // After 1 s, behind is 16000, which is 50 frames of 320.
            while (sent + FRAME <= behind && running) {
                val sum = IntArray(FRAME)
                synchronized(sources) {
                    for (s in sources.values)
                        for (i in 0 until FRAME) {
                            // A source with fewer than 320 queued samples adds only what it has;
                            // the rest of the frame gets nothing from it.
                            val v = s.q.removeFirstOrNull() ?: break
                            sum[i] += v
                        }
                }
                // Several loud sources can add up past the 16-bit range, so the sum is clipped.
                for (i in 0 until FRAME) tick[i] = sum[i].coerceIn(-32768, 32767).toShort()
                // Timestamps are in microseconds: after 320 samples the next frame starts at 20000
                // µs.
                encode(tick, sent * 1_000_000L / RATE, false)
                sent += FRAME
            }
            delay(40)
        }
    }

    private fun encode(pcm: ShortArray?, pts: Long, eos: Boolean) {
        val c = codec ?: return
        // If no input buffer frees up within 10 ms, this frame is not queued.
        val i = c.dequeueInputBuffer(10_000)
        if (i >= 0) {
            val ib = c.getInputBuffer(i)!!
            ib.clear()
            if (pcm != null) ib.put(ByteBuffer.allocate(pcm.size * 2).order(ByteOrder.LITTLE_ENDIAN).also { it.asShortBuffer().put(pcm) })
            c.queueInputBuffer(i, 0, pcm?.size?.times(2) ?: 0, pts, if (eos) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
        }
        drain(eos)
    }

    private fun drain(eos: Boolean) {
        val c = codec ?: return
        val m = muxer ?: return
        val info = MediaCodec.BufferInfo()
        while (true) {
            // While mixing, output is not waited for, so the mix loop is never held up. At the end
            // it waits 10 ms per buffer until end of stream.
            val out = c.dequeueOutputBuffer(info, if (eos) 10_000L else 0L)
            if (out == MediaCodec.INFO_TRY_AGAIN_LATER) break
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The muxer can only start once the encoder reports its output format, so track
                // stays -1 until then and earlier output is not written.
                track = m.addTrack(c.outputFormat)
                m.start()
                continue
            }
            if (out < 0) continue
            val buf = c.getOutputBuffer(out)!!
            // Codec-config buffers go into the track format, not the sample data.
            if (track >= 0 && info.size > 0 && info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0)
                m.writeSampleData(track, buf, info)
            c.releaseOutputBuffer(out, false)
            if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
        }
    }

    fun stop(ctx: Context) {
        if (!running) return
        running = false
        on.value = false
        stopping = scope.launch {
            mixing?.join()
            // An empty end-of-stream input makes the encoder flush what it still holds.
            try { encode(null, 0, true) } catch (_: Exception) {}
            stopQuietly()
            ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE).edit().putString("minutes.$mid", "send").apply()
            sendLeft(ctx)
        }
    }

    private fun stopQuietly() {
        for ((t, s) in sinks) try { t.removeSink(s) } catch (_: Exception) {}
        sinks.clear()
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        // The muxer was only started if a track was added.
        try { if (track >= 0) muxer?.stop() } catch (_: Exception) {}
        try { muxer?.release() } catch (_: Exception) {}
        muxer = null
        running = false
        on.value = false
    }

    // ---- Sending what's left ----

    /**
     * Try to send every file that isn't the one currently being recorded.
     */
    fun sendLeft(ctx: Context): Job = scope.launch {
        val prefs = ctx.getSharedPreferences("raldevio", Context.MODE_PRIVATE)
        val files = dir(ctx).listFiles { x -> x.name.endsWith(".webm") } ?: return@launch
        for (f in files) {
            val id = f.nameWithoutExtension
            // The file still being written is left alone.
            if (running && id == mid) continue
            val bytes = f.readBytes()
            var ok = false
            var back = 4000L
            var tries = 0
            while (tries < 8) {
                try {
                    var part = 1
                    var at = 0
                    val chunk = 4 * 1024 * 1024
                    // The file goes out in 4 MiB parts numbered from 1. A 9 MiB file is sent as
                    // parts 1, 2 and 3, and a retry sends it again from part 1.
                    while (at < bytes.size) {
                        val end = minOf(bytes.size, at + chunk)
                        val body = bytes.copyOfRange(at, end).toRequestBody("application/octet-stream".toMediaType())
                        Net.upload("/api/minutes/$id/audio?part=$part", body)
                        at = end
                        part++
                    }
                    Net.post("/api/minutes/$id/finish")
                    ok = true
                    break
                } catch (e: Net.Failed) {
                    // On 400 or 404 the file is dropped instead of retried.
                    if (e.code == 400 || e.code == 404) { ok = true; break }
                    delay(back)
                } catch (e: Exception) {
                    // Anything else: wait and try again.
                    delay(back)
                }
                // The waits run 4, 8, 16, 32, 64, 120, 120 and 120 s over the eight tries.
                back = minOf(120_000L, back * 2)
                tries++
            }
            // After eight failures the file and its entry stay for a later call.
            if (ok) {
                f.delete()
                prefs.edit().remove("minutes.$id").apply()
            }
        }
    }
}

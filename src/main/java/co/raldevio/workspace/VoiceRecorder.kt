package co.raldevio.workspace

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** Records one voice message at a time into the cache, as AAC (ADTS, so the file is a plain .aac). */
class VoiceRecorder(private val ctx: Context) {
    private var rec: MediaRecorder? = null
    private var file: File? = null
    private var began = 0L

    fun canRecord(): Boolean = ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    /** Starts a new take; false when the microphone can't be had. */
    fun start(): Boolean {
        cancel()
        val f = File(ctx.cacheDir, "voice-${System.currentTimeMillis()}.aac")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioSamplingRate(44100); r.setAudioEncodingBitRate(64000)
            r.setOutputFile(f.path)
            r.prepare(); r.start()
            rec = r; file = f; began = System.currentTimeMillis()
            true
        } catch (e: Exception) { r.release(); f.delete(); false }
    }

    /** Ends the take and returns its file; null when nothing usable was recorded (under half a second). */
    fun stop(): File? {
        val r = rec ?: return null
        val f = file
        val ok = try { r.stop(); true } catch (e: Exception) { false } finally { r.release(); rec = null; file = null }
        if (!ok || f == null || System.currentTimeMillis() - began < 500 || !f.exists()) { f?.delete(); return null }
        return f
    }

    /** Drops the take in progress, if any. */
    fun cancel() { stop()?.delete() }
}

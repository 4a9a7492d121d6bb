/*
 * Builds a Media3 Transformer export and bridges its listener into a suspending call. Completion
 * resumes with true, and an error or setup exception resumes with false. While the export runs, a
 * main-looper runnable polls progress every 300 ms. Cancelling the caller cancels the export.
 */
package co.raldevio.workspace

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/** Re-encodes a video to 720p H.264 with Media3 Transformer.
 *  Returns false if the export fails. */
object Shrink {
    /**
     * Everything runs on the main thread, so the Transformer, its listener callbacks and the
     * progress polling all share the main looper.
     */
    suspend fun video(ctx: Context, src: File, out: File, onProgress: (Float) -> Unit): Boolean =
        // Suspends until the export finishes, errors or is cancelled; there is no timeout.
        withContext(Dispatchers.Main) { suspendCancellableCoroutine { cont ->
            try {
                // Presentation.createForHeight scales the video to 720 px high and keeps the
                // aspect ratio, so 1920×1080 becomes 1280×720. The empty first list means no audio
                // effects.
                val item = EditedMediaItem.Builder(MediaItem.fromUri(Uri.fromFile(src)))
                    .setEffects(Effects(emptyList(),
                        listOf(Presentation.createForHeight(720)))).build()
                val t = Transformer.Builder(ctx)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setAudioMimeType(MimeTypes.AUDIO_AAC)
                    .addListener(object : Transformer.Listener {
                        // The isActive check makes sure the continuation resumes at most once and
                        // never after cancellation.
                        override fun onCompleted(c: Composition, r: ExportResult) {
                            if (cont.isActive) cont.resume(true)
                        }
                        override fun onError(c: Composition, r: ExportResult, e: ExportException) {
                            if (cont.isActive) cont.resume(false)
                        }
                    }).build()
                // The export starts asynchronously and writes to out. Its result arrives only
                // through the listener.
                t.start(item, out.path)
                val h = Handler(Looper.getMainLooper())
                val holder = ProgressHolder()
                val tick = object : Runnable { override fun run() {
                    if (!cont.isActive) return
                    // Progress comes as a percentage and is turned into a fraction, so 45 becomes
                    // 0.45. It is reported only when the state is available.
                    if (t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) onProgress(holder.progress / 100f)
                    // The runnable reschedules itself and stops once the continuation is no longer
                    // active.
                    h.postDelayed(this, 300)
                } }
                h.post(tick)
                // Exceptions thrown by cancel are ignored.
                cont.invokeOnCancellation { try { t.cancel() } catch (e: Exception) { } }
            } catch (e: Throwable) { if (cont.isActive) cont.resume(false) }
        }
    }
}

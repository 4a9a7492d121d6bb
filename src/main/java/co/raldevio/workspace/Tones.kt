/*
 * Handles call audio cues. ringing() plays the default ringtone with a looping vibration for
 * incoming calls. ringback() runs a beep loop on the main looper for outgoing calls. Each takes a
 * Boolean, and false stops that cue. The players live in object-wide fields until switched off.
 */
package co.raldevio.workspace

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

object Tones {
    private var tone: Ringtone? = null
    private var gen: ToneGenerator? = null
    private var back = false

    // Incoming ring: the default ringtone plus a looping vibration; false stops both.
    fun ringing(on: Boolean) {
        val ctx = Calls.app
        val vib = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        if (!on) {
            runCatching { tone?.stop() }; tone = null
            runCatching { vib?.cancel() }
            return
        }
        // A second start while already ringing is ignored, so the ringtone isn't played twice.
        if (tone != null) return
        runCatching {
            tone = RingtoneManager.getRingtone(ctx, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                // Looping needs API 28; below that the ringtone plays once.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        }
        runCatching {
            if (Build.VERSION.SDK_INT >= 26 && vib != null)
                // Waits 0 ms, vibrates 800 ms, pauses 1200 ms; repeat index 0 loops this until
                // cancel().
                vib.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 1200), 0))
        }
    }

    // Outgoing ringback: a ringtone beep every 4 seconds while it rings.
    fun ringback(on: Boolean) {
        back = on
        // Clearing queued beeps first stops repeated calls from stacking a second loop.
        handler.removeCallbacks(beep)
        if (!on) { gen?.release(); gen = null; return }
        if (gen == null) gen = runCatching { ToneGenerator(AudioManager.STREAM_VOICE_CALL, 60) }.getOrNull()
        handler.post(beep)
    }

    private val handler = Handler(Looper.getMainLooper())
    private val beep = object : Runnable {
        override fun run() {
            if (!back) return
            runCatching { gen?.startTone(ToneGenerator.TONE_SUP_RINGTONE, 1500) }
            // A 1500 ms tone every 4000 ms leaves about 2.5 s of silence.
            handler.postDelayed(this, 4000)
        }
    }
}

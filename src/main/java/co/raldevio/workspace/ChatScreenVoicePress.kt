/*
 * Turns a press-and-hold into a voice message: the press starts voice recording, the release stops
 * it, and the file is uploaded to channel ch and sent from scope. While that runs, sending counts
 * the uploads in flight and ups maps each file name to a label and a progress value.
 */
package co.raldevio.workspace

import android.Manifest
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray

internal class ChatScreenVoicePress(private val voice: VoiceRecorder, private val mic: ManagedActivityResultLauncher<String, Boolean>, private val scope: CoroutineScope, private val ctx: Context, private val recording: MutableState<Boolean>, private val ups: SnapshotStateMap<String, Pair<String, Float>>, private val ch: String, private val sending: MutableIntState, private val reply: MutableState<Msg?>) {
    /** Hold to record a voice message — let go, and it goes: no second tap. */

suspend operator fun invoke(pointerInputScope: PointerInputScope) {
    // Without permission a press only requests RECORD_AUDIO, so the user must press again after
    // granting it.
    pointerInputScope.detectTapGestures(onPress = {
        if (!voice.canRecord()) { mic.launch(Manifest.permission.RECORD_AUDIO); return@detectTapGestures }
        recording.value = voice.start()
        val released = tryAwaitRelease(); recording.value = false
        val f = voice.stop()
        if (released && f != null) scope.launch {
            // The counter and the ups entry are undone in finally, whether the upload succeeds or
            // throws.
            sending.intValue += 1; ups[f.name] = "🎤 Voice message" to 0f
            try {
                // Each progress callback replaces the entry's progress value.
                val up = Store.uploadFile(ctx, "Voice message.aac", Uri.fromFile(f), ch) { x -> ups[f.name] = "🎤 Voice message" to x }
                // An error string from send is only toasted and reply is still cleared; only a
                // thrown exception leaves reply set.
                Store.send(ch, "", reply.value?.id, JSONArray().put(up))?.let { toast(ctx, it) }
                reply.value = null
            } catch (e: Exception) { toast(ctx, e.message ?: "Couldn't send it.") } finally { sending.intValue -= 1; ups.remove(f.name); f.delete() }
        } else if (!released) voice.cancel() else toast(ctx, "Hold to record, let go to send.")
    })
}

}

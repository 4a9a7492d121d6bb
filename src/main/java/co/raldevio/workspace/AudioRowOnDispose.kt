/*
 * Releases the MediaPlayer held in the state when its Compose disposable effect is disposed; a
 * null value is skipped.
 */
package co.raldevio.workspace

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class AudioRowOnDispose(private val playerState: MutableState<MediaPlayer?>) : DisposableEffectResult {

    override fun dispose() {
        val player = playerState.value
        player?.release()
    }
}

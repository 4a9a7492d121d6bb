package co.raldevio.workspace

import android.widget.VideoView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Stops the page's video when the effect leaves composition.
private class VideoPageDisposable(
    private val viewState: MutableState<VideoView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // This is null if the VideoView was never created, so there is nothing to stop.
        viewState.value?.stopPlayback()
    }
}

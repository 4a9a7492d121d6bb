package co.raldevio.workspace

import android.media.projection.MediaProjection
import kotlinx.coroutines.launch

// When the projection is stopped from outside, stop sharing as well.
class ShareStopCallback : MediaProjection.Callback() {
    override fun onStop() {
        // onStop isn't a suspend function, so stopShare is launched on Calls.scope.
        Calls.scope.launch { Calls.stopShare() }
    }
}

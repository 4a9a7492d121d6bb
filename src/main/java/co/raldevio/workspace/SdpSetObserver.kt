/*
 * Resumes a suspended coroutine with true when a session description is set and false when setting
 * fails; the create callbacks do nothing.
 */
package co.raldevio.workspace

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SdpSetObserver(private val k: Continuation<Boolean>) : SdpObserver {
    override fun onSetSuccess() {
        k.resume(true)
    }

    override fun onSetFailure(e: String?) {
        k.resume(false)
    }

    override fun onCreateSuccess(x: SessionDescription?) {}
    override fun onCreateFailure(e: String?) {}
}

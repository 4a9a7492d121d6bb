package co.raldevio.workspace

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/** Resumes the waiting coroutine with the created description, or with null if creation failed. */
class CreateSdpObserver (private val k: Continuation<SessionDescription?>) : SdpObserver {
    override fun onCreateSuccess (d: SessionDescription) = k.resume(d)
    /**
     * Callers get null on failure and must handle a missing description.
     */
    override fun onCreateFailure (e: String?) = k.resume(null)
    /**
     * Set results are ignored because this observer only serves create calls.
     */
    override fun onSetSuccess () {}
    override fun onSetFailure (e: String?) {}
}

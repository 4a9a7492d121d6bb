/*
 * Forwards WebRTC peer-connection callbacks onto Calls.scope coroutines, so gathered ICE
 * candidates, connection-state changes and remote tracks reach the Calls.Peer held in the holder
 * reference. The holder's element is read only inside each launched coroutine, so it can be filled
 * in after this observer is built; if it is still null then, the coroutine throws
 * UninitializedPropertyAccessException. Only onIceCandidate, onConnectionChange and onTrack do
 * work; the other callbacks are empty.
 */
package co.raldevio.workspace

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver
import org.webrtc.RtpTransceiver
import org.webrtc.VideoTrack

class PeerObserver(private val holder: Ref.ObjectRef<Calls.Peer>) : PeerConnection.Observer {
    override fun onIceCandidate(c: IceCandidate) {
        Calls.scope.launch { Calls.queueIce(holder.element ?: throw UninitializedPropertyAccessException("holder"), c) }
    }

    override fun onConnectionChange(s: PeerConnection.PeerConnectionState) {
        Calls.scope.launch { peerStateChanged(s, holder) }
    }

    override fun onTrack(t: RtpTransceiver) {
        val tr = t.receiver.track()
        // Only video and audio tracks are kept: a video track is stored and followed by
        // Calls.refresh, and an audio track is stored and passed to Minutes.listen.
        if (tr is VideoTrack)
            Calls.scope.launch {
                (holder.element ?: throw UninitializedPropertyAccessException("holder")).remoteVideo = tr
                Calls.refresh()
            }
        if (tr is AudioTrack)
            Calls.scope.launch {
                (holder.element ?: throw UninitializedPropertyAccessException("holder")).remoteAudio = tr
                Minutes.listen(tr)
            }
    }

    override fun onAddStream(s: MediaStream?) {}

    override fun onAddTrack(r: RtpReceiver?, s: Array<out MediaStream>?) {}
    override fun onDataChannel(d: DataChannel?) {}
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {}
    override fun onRemoveStream(s: MediaStream?) {}
    override fun onRenegotiationNeeded() {}
    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
}

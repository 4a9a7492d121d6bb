/*
 * Updates the peer and shared call state as the peer connection's state changes. Connecting resets
 * the restart count, stops ringback and stamps the call start once; failure restarts at once; a
 * disconnect restarts only if it persists. Every branch ends with a refresh.
 */
package co.raldevio.workspace

import android.content.Intent
import kotlinx.coroutines.delay
import kotlin.jvm.internal.Ref
import org.webrtc.PeerConnection

suspend fun peerStateChanged(state: PeerConnection.PeerConnectionState, holder: Ref.ObjectRef<Calls.Peer>) {
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> {
                holder.element.connected = true
                holder.element.restarts = 0
                Tones.ringback(false)
                // Zero means not yet connected, so only the first connect records the time and
                // starts the service; later reconnects keep it.
                if (Calls.ui.value.connectedAt == 0L) {
                    Calls.ui.value = Calls.ui.value.copy(connectedAt = System.currentTimeMillis())
                    try { Calls.app.startService(Intent(Calls.app, NativeCallService::class.java)) } catch (e: Exception) { }
                }
                Calls.refresh()
                }
            PeerConnection.PeerConnectionState.FAILED -> { Calls.restart(holder.element); Calls.refresh() }
            PeerConnection.PeerConnectionState.DISCONNECTED -> {
                // Short blips happen; give the connection ~3.5s to recover before restarting it.
                holder.element.connected = false
                delay(3500)
                if (holder.element.pc.connectionState() == PeerConnection.PeerConnectionState.DISCONNECTED) Calls.restart(holder.element)
                Calls.refresh()
            }
            else -> Calls.refresh()
        }
    }

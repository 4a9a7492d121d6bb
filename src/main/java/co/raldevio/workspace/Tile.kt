/*
 * Holds one call participant's display data: identity, state, video, media flags.
 */
package co.raldevio.workspace

import org.webrtc.VideoTrack

data class Tile(val uid: Int, val name: String, val state: String, val video: VideoTrack?, val camOn: Boolean, val micOn: Boolean)

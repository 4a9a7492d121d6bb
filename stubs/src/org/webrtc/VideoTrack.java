// Stand-in for org.webrtc's VideoTrack: a track with no frames, since there is no camera or decoder here.
package org.webrtc;

public class VideoTrack extends MediaStreamTrack {
  VideoTrack(String id) { super(id, "video"); }
}

// Stand-in for org.webrtc's RtpReceiver: holds the remote track of its transceiver (which never gets media here).
package org.webrtc;

public class RtpReceiver {
  private final MediaStreamTrack track;

  RtpReceiver(MediaStreamTrack track) { this.track = track; }

  public MediaStreamTrack track() { return track; }
}

// Stand-in for org.webrtc's RtpSender: its track, stream ids and parameters, as the SDP the stand-in writes shows them.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Keeps track, stream ids and parameters in Java. setTrack ignores takeOwnership, whereas the real
 * sender disposes an owned track when replacing it.
 */
public class RtpSender {
  final String id = UUID.randomUUID().toString();
  final String kind;
  volatile List<String> streamIds;
  private volatile MediaStreamTrack track;
  private RtpParameters parameters = new RtpParameters(Collections.singletonList(new RtpParameters.Encoding()), null);

  RtpSender(String kind, List<String> streamIds) {
    this.kind = kind;
    this.streamIds = new ArrayList<>(streamIds);
  }

  public MediaStreamTrack track() { return track; }

  public boolean setTrack(MediaStreamTrack track, boolean takeOwnership) {
    if (track != null && !track.kind.equals(kind)) return false;
    this.track = track;
    return true;
  }

  public void setStreams(List<String> streamIds) { this.streamIds = new ArrayList<>(streamIds); }

  public synchronized RtpParameters getParameters() { return parameters.copy(); }

  public synchronized boolean setParameters(RtpParameters parameters) {
    if (parameters.encodings.size() != this.parameters.encodings.size()) return false;
    for (RtpParameters.Encoding e : parameters.encodings)
      if (e.scaleResolutionDownBy != null && e.scaleResolutionDownBy < 1.0) return false;
    this.parameters = parameters.copy();
    return true;
  }
}

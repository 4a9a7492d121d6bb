// Stand-in for org.webrtc's AudioTrack: no media engine here, so sinks are accepted but never get data.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
  AudioTrack(String id) { super(id, "audio"); }

  public void addSink(AudioTrackSink sink) {
    check();
    if (sink == null) throw new IllegalArgumentException("The AudioTrackSink is not allowed to be null");
  }

  public void removeSink(AudioTrackSink sink) {}
}

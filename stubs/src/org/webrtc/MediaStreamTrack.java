// Stand-in for org.webrtc's MediaStreamTrack: id, kind and disposal only; no media flows on this machine.
package org.webrtc;

public class MediaStreamTrack {
  public enum MediaType { MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO }

  final String id;
  final String kind;
  private volatile boolean disposed;

  MediaStreamTrack(String id, String kind) {
    this.id = id;
    this.kind = kind;
  }

  public String kind() {
    check();
    return kind;
  }

  public boolean setEnabled(boolean enable) {
    check();
    return true;
  }

  public void dispose() {
    check();
    disposed = true;
  }

  void check() {
    if (disposed) throw new IllegalStateException("MediaStreamTrack has been disposed.");
  }
}

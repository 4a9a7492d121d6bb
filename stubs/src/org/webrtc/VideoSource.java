// Stand-in for org.webrtc's VideoSource: capture is a device, so its observer never sees a frame.
package org.webrtc;

public class VideoSource {
  private final CapturerObserver capturerObserver = new CapturerObserver() {};

  VideoSource() {}

  public CapturerObserver getCapturerObserver() { return capturerObserver; }

  public void dispose() {}
}

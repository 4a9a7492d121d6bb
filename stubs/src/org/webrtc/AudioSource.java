// Stand-in for org.webrtc's AudioSource: no microphone on this machine, so it captures nothing.
package org.webrtc;

public class AudioSource {
  AudioSource() {}

  public void dispose() {}
}

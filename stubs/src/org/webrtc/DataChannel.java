// Stand-in for org.webrtc's DataChannel: a type only; this stand-in never opens data channels.
package org.webrtc;

public class DataChannel {
  private DataChannel() {}
}

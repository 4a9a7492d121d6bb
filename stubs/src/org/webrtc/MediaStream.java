// Stand-in for org.webrtc's MediaStream: a remote stream id as a remote SDP's msid lines name it.
package org.webrtc;

public class MediaStream {
  final String id;

  MediaStream(String id) { this.id = id; }
}

// Stand-in for org.webrtc's AudioTrackSink: the callback type only; nothing here produces audio.
package org.webrtc;

import java.nio.ByteBuffer;

public interface AudioTrackSink {
  void onData(ByteBuffer audioData, int bitsPerSample, int sampleRate, int numberOfChannels,
      int numberOfFrames, long absoluteCaptureTimestampMs);
}

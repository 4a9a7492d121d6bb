// Stand-in for org.webrtc's RTCStatsCollectorCallback: the getStats callback.
package org.webrtc;

public interface RTCStatsCollectorCallback {
  void onStatsDelivered(RTCStatsReport report);
}

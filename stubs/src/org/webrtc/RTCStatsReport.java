// Stand-in for org.webrtc's RTCStatsReport: the stats the stand-in PeerConnection can honestly report.
package org.webrtc;

import java.util.Map;

public class RTCStatsReport {
  private final Map<String, RTCStats> statsMap;

  RTCStatsReport(Map<String, RTCStats> statsMap) { this.statsMap = statsMap; }

  public Map<String, RTCStats> getStatsMap() { return statsMap; }
}

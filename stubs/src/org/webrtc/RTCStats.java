// Stand-in for org.webrtc's RTCStats: one entry of a stats report, a type and its members.
package org.webrtc;

import java.util.Map;

public class RTCStats {
  private final String type;
  private final Map<String, Object> members;

  RTCStats(String type, Map<String, Object> members) {
    this.type = type;
    this.members = members;
  }

  public String getType() { return type; }

  public Map<String, Object> getMembers() { return members; }
}

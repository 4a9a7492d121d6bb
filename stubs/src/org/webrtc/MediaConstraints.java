// Stand-in for org.webrtc's MediaConstraints: the mandatory list; the stand-in PeerConnection reads IceRestart from it.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
  public static class KeyValuePair {
    final String key;
    final String value;

    public KeyValuePair(String key, String value) {
      this.key = key;
      this.value = value;
    }
  }

  public final List<KeyValuePair> mandatory = new ArrayList<>();

  boolean isTrue(String key) {
    for (KeyValuePair p : mandatory) if (p.key.equals(key) && "true".equals(p.value)) return true;
    return false;
  }
}

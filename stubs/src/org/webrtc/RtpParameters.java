// Stand-in for org.webrtc's RtpParameters: encodings and degradation preference, kept by the sender; nothing encodes here.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

/**
 * Encodings keep only three fields. The real class also has transactionId, codecs, header
 * extensions and more.
 */
public class RtpParameters {
  public enum DegradationPreference { DISABLED, MAINTAIN_FRAMERATE, MAINTAIN_RESOLUTION, BALANCED }

  public static class Encoding {
    public Integer maxBitrateBps;
    public Integer maxFramerate;
    public Double scaleResolutionDownBy;

    Encoding() {}
  }

  public final List<Encoding> encodings;
  public DegradationPreference degradationPreference;

  RtpParameters(List<Encoding> encodings, DegradationPreference degradationPreference) {
    this.encodings = encodings;
    this.degradationPreference = degradationPreference;
  }

  RtpParameters copy() {
    List<Encoding> list = new ArrayList<>();
    for (Encoding e : encodings) {
      Encoding c = new Encoding();
      c.maxBitrateBps = e.maxBitrateBps;
      c.maxFramerate = e.maxFramerate;
      c.scaleResolutionDownBy = e.scaleResolutionDownBy;
      list.add(c);
    }
    return new RtpParameters(list, degradationPreference);
  }
}

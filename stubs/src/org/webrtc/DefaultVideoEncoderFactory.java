// Stand-in for org.webrtc's DefaultVideoEncoderFactory: no codecs on this machine; it only has to be handed to the factory builder.
package org.webrtc;

public class DefaultVideoEncoderFactory {
  public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {}
}

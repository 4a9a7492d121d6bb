// Stand-in for org.webrtc's DefaultVideoDecoderFactory: no codecs on this machine; it only has to be handed to the factory builder.
package org.webrtc;

public class DefaultVideoDecoderFactory {
  public DefaultVideoDecoderFactory(EglBase.Context eglContext) {}
}

// Stand-in for org.webrtc's EglBase: no EGL on this machine; only a context object to pass around.
package org.webrtc;

public interface EglBase {
  interface Context {}

  static EglBase create() {
    Context context = new Context() {};
    return () -> context;
  }

  Context getEglBaseContext();
}

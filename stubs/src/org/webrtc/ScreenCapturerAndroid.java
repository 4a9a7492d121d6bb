// Stand-in for org.webrtc's ScreenCapturerAndroid: screen capture is a device, so it produces no frames.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

/**
 * Only tracks disposal. startCapture yields no frames, unlike the real capturer.
 */
public class ScreenCapturerAndroid {
  private boolean disposed;

  public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {}

  public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
    if (disposed) throw new IllegalStateException("capturer is disposed.");
  }

  public void startCapture(int width, int height, int framerate) {
    if (disposed) throw new IllegalStateException("capturer is disposed.");
  }

  public void stopCapture() {}

  public void dispose() { disposed = true; }
}

// Stand-in for org.webrtc's CameraVideoCapturer: the calls the app makes; a camera is a device, so no frames.
package org.webrtc;

import android.content.Context;

public interface CameraVideoCapturer {
  interface CameraEventsHandler {}

  interface CameraSwitchHandler {}

  void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver observer);

  void startCapture(int width, int height, int framerate);

  void stopCapture();

  void dispose();

  void switchCamera(CameraSwitchHandler switchEventsHandler);
}

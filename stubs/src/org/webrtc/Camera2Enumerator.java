// Stand-in for org.webrtc's Camera2Enumerator: lists the cameras Android's CameraManager reports; their capturers give no frames.
package org.webrtc;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public class Camera2Enumerator {
  private final CameraManager cameraManager;

  public Camera2Enumerator(Context context) {
    cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
  }

  public String[] getDeviceNames() {
    try {
      return cameraManager.getCameraIdList();
    } catch (Exception e) {
      return new String[0];
    }
  }

  public boolean isFrontFacing(String deviceName) {
    try {
      Integer facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING);
      return facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * The capturer opens no camera and never calls its observer, so no frames arrive, unlike
   * org.webrtc's camera capturer; only startCapture after dispose throws.
   */
  public CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
    return new CameraVideoCapturer() {
      private boolean disposed;

      @Override public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {}

      @Override public void startCapture(int width, int height, int framerate) {
        if (disposed) throw new IllegalStateException("capturer is disposed.");
      }

      @Override public void stopCapture() {}

      @Override public void dispose() { disposed = true; }

      @Override public void switchCamera(CameraSwitchHandler switchEventsHandler) {}
    };
  }
}

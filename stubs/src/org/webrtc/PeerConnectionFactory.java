// Stand-in for org.webrtc's PeerConnectionFactory: makes stand-in peers, sources and tracks; no native library on this machine.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  /** Callbacks of every peer of this factory come on this one thread, like the engine's signaling thread. */
  private final ExecutorService signalingThread = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "signaling_thread");
    t.setDaemon(true);
    return t;
  });

  private PeerConnectionFactory() {}

  public static class InitializationOptions {
    private InitializationOptions() {}

    public static Builder builder(Context applicationContext) { return new Builder(); }

    public static class Builder {
      private Builder() {}

      public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
    }
  }

  public static class Builder {
    private Builder() {}

    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory videoEncoderFactory) { return this; }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory videoDecoderFactory) { return this; }

    public PeerConnectionFactory createPeerConnectionFactory() {
      if (!initialized)
        throw new IllegalStateException("PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) { initialized = true; }

  public static Builder builder() { return new Builder(); }

  /** Returns null, as the engine does, when an ICE server's url or TURN credentials are unusable. */
  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
    for (PeerConnection.IceServer s : rtcConfig.iceServers)
      for (String url : s.urls) {
        if (url == null || !url.matches("(stun|stuns|turn|turns):[^\\s]+")) return null;
        if (url.startsWith("turn") && (s.username.isEmpty() || s.password.isEmpty())) return null;
      }
    return new PeerConnection(observer, signalingThread);
  }

  public AudioSource createAudioSource(MediaConstraints constraints) { return new AudioSource(); }

  public AudioTrack createAudioTrack(String id, AudioSource source) { return new AudioTrack(id); }

  public VideoSource createVideoSource(boolean isScreencast) { return new VideoSource(); }

  public VideoTrack createVideoTrack(String id, VideoSource source) { return new VideoTrack(id); }
}

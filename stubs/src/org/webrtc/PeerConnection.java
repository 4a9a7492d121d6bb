// Stand-in for org.webrtc's PeerConnection: real offer/answer signalling state and SDP built from its transceivers, then a made-up loopback ICE connect; no media engine on this machine.
package org.webrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executor;

public class PeerConnection {
  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

  public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

  public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

  public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

  public interface Observer {
    void onSignalingChange(SignalingState newState);

    void onIceConnectionChange(IceConnectionState newState);

    default void onConnectionChange(PeerConnectionState newState) {}

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState newState);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel dataChannel);

    void onRenegotiationNeeded();

    default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

    default void onTrack(RtpTransceiver transceiver) {}
  }

  public static class IceServer {
    final List<String> urls;
    final String username;
    final String password;

    private IceServer(List<String> urls, String username, String password) {
      this.urls = urls;
      this.username = username;
      this.password = password;
    }

    public static Builder builder(List<String> urls) {
      if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
      return new Builder(urls);
    }

    public static class Builder {
      private final List<String> urls;
      private String username = "";
      private String password = "";

      private Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

      public Builder setUsername(String username) { this.username = username; return this; }

      public Builder setPassword(String password) { this.password = password; return this; }

      public IceServer createIceServer() { return new IceServer(urls, username, password); }
    }
  }

  public static class RTCConfiguration {
    final List<IceServer> iceServers;
    public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
    public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
    public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
    public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

    public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = new ArrayList<>(iceServers); }
  }

  /** One m-section of a remote SDP, as far as this stand-in reads it. */
  private static final class Section {
    String kind, mid, direction = "sendrecv";
    final List<String> streams = new ArrayList<>();
  }

  private static final Random random = new Random();

  private final Observer observer;
  private final Executor signalingThread;
  private final List<RtpTransceiver> transceivers = new ArrayList<>();
  private final List<RtpTransceiver> lines = new ArrayList<>(); // transceivers in m-line order
  private final Map<String, MediaStream> remoteStreams = new HashMap<>();
  private final long sessionId = random.nextLong() & Long.MAX_VALUE;
  private final String fingerprint = fingerprint();
  private int version = 2;
  private String ufrag = token(4), pwd = token(24), remoteUfrag, iceKey;
  private SessionDescription localDescription, remoteDescription;
  private volatile SignalingState signalingState = SignalingState.STABLE;
  private volatile IceConnectionState iceState = IceConnectionState.NEW;
  private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;
  private volatile boolean closed;

  PeerConnection(Observer observer, Executor signalingThread) {
    this.observer = observer;
    this.signalingThread = signalingThread;
  }

  public SignalingState signalingState() { return signalingState; }

  public PeerConnectionState connectionState() { return connectionState; }

  public synchronized SessionDescription getRemoteDescription() { return remoteDescription; }

  public synchronized List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

  public synchronized List<RtpSender> getSenders() {
    List<RtpSender> senders = new ArrayList<>();
    for (RtpTransceiver t : transceivers) senders.add(t.getSender());
    return senders;
  }

  public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
    MediaStreamTrack.MediaType type = track.kind.equals("audio")
        ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
    // A new transceiver is made every time, whereas the real addTrack first reuses an unused
    // transceiver of the same kind, as JSEP specifies.
    RtpTransceiver t = add(new RtpTransceiver(type, RtpTransceiver.RtpTransceiverDirection.SEND_RECV, streamIds, true));
    t.getSender().setTrack(track, false);
    return t.getSender();
  }

  public synchronized RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
    return add(new RtpTransceiver(mediaType, init.direction, init.streamIds, false));
  }

  private RtpTransceiver add(RtpTransceiver t) {
    if (closed) throw new IllegalStateException("PeerConnection is closed.");
    transceivers.add(t);
    if (signalingState == SignalingState.STABLE) post(observer::onRenegotiationNeeded);
    return t;
  }

  public synchronized void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (closed) { post(() -> sdpObserver.onCreateFailure("CreateOffer called when PeerConnection is closed.")); return; }
    if (constraints != null && constraints.isTrue("IceRestart")) { ufrag = token(4); pwd = token(24); }
    for (RtpTransceiver t : transceivers)
      if (!lines.contains(t)) {
        if (t.mid == null) t.mid = freshMid();
        lines.add(t);
      }
    SessionDescription d = new SessionDescription(SessionDescription.Type.OFFER, sdp(true));
    post(() -> sdpObserver.onCreateSuccess(d));
  }

  public synchronized void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
    if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
      post(() -> sdpObserver.onCreateFailure("CreateAnswer called when PeerConnection is in a wrong state."));
      return;
    }
    SessionDescription d = new SessionDescription(SessionDescription.Type.ANSWER, sdp(false));
    post(() -> sdpObserver.onCreateSuccess(d));
  }

  public synchronized void setLocalDescription(SdpObserver sdpObserver, SessionDescription d) {
    SignalingState next = check(sdpObserver, d, true);
    if (next == null) return;
    localDescription = d;
    changeSignaling(next);
    post(sdpObserver::onSetSuccess);
    maybeConnect();
  }

  public synchronized void setRemoteDescription(SdpObserver sdpObserver, SessionDescription d) {
    SignalingState next = check(sdpObserver, d, false);
    if (next == null) return;
    List<Section> sections = new ArrayList<>();
    String rufrag = parse(d.description, sections);
    boolean offer = d.type == SessionDescription.Type.OFFER;
    List<RtpTransceiver> matched = new ArrayList<>();
    List<Section> matchedSections = new ArrayList<>();
    for (Section s : sections) {
      RtpTransceiver t = null;
      for (RtpTransceiver x : transceivers) if (s.mid.equals(x.mid)) t = x;
      if (t == null && offer) {
        // As JSEP says: an unassociated transceiver that addTrack made for this kind, else a new receive-only one.
        for (RtpTransceiver x : transceivers)
          if (t == null && x.mid == null && x.fromAddTrack && x.getMediaType() == type(s.kind)) t = x;
        if (t == null)
          transceivers.add(t = new RtpTransceiver(type(s.kind), RtpTransceiver.RtpTransceiverDirection.RECV_ONLY, new ArrayList<>(), false));
        t.mid = s.mid;
      }
      if (t == null) continue;
      t.remoteDirection = s.direction;
      matched.add(t);
      matchedSections.add(s);
    }
    if (offer) {
      lines.clear();
      lines.addAll(matched);
      if (remoteUfrag != null && !remoteUfrag.equals(rufrag)) { ufrag = token(4); pwd = token(24); } // the remote restarted ICE
    }
    remoteUfrag = rufrag;
    remoteDescription = d;
    changeSignaling(next);
    for (int i = 0; i < matched.size(); i++) {
      RtpTransceiver t = matched.get(i);
      if (t.receiving || !sends(t.remoteDirection)) continue;
      t.receiving = true;
      List<MediaStream> streams = new ArrayList<>();
      for (String id : matchedSections.get(i).streams) streams.add(remoteStreams.computeIfAbsent(id, MediaStream::new));
      post(() -> {
        observer.onAddTrack(t.getReceiver(), streams.toArray(new MediaStream[0]));
        observer.onTrack(t);
      });
    }
    post(sdpObserver::onSetSuccess);
    maybeConnect();
  }

  /** Remote candidates are accepted once there is a remote description; the loopback connect needs none of them. */
  public synchronized boolean addIceCandidate(IceCandidate candidate) {
    // Unlike the real call, the candidate is never parsed or handed to ICE, so a malformed one
    // still returns true.
    return !closed && candidate != null && remoteDescription != null;
  }

  /** Reports a nominated loopback candidate pair while connected; there is no media to count. */
  public void getStats(RTCStatsCollectorCallback callback) {
    Map<String, RTCStats> stats = new LinkedHashMap<>();
    if (connectionState == PeerConnectionState.CONNECTED) {
      Map<String, Object> members = new LinkedHashMap<>();
      members.put("state", "succeeded");
      members.put("nominated", true);
      members.put("currentRoundTripTime", 0.0);
      stats.put("CP1", new RTCStats("candidate-pair", members));
    }
    RTCStatsReport report = new RTCStatsReport(stats);
    post(() -> callback.onStatsDelivered(report));
  }

  public void close() {
    synchronized (this) {
      if (closed) return;
      closed = true;
      signalingState = SignalingState.CLOSED;
      iceState = IceConnectionState.CLOSED;
      connectionState = PeerConnectionState.CLOSED;
    }
    post(() -> {
      observer.onSignalingChange(SignalingState.CLOSED);
      observer.onIceConnectionChange(IceConnectionState.CLOSED);
      observer.onConnectionChange(PeerConnectionState.CLOSED);
    });
  }

  // ---- inside the stand-in ----

  private void post(Runnable r) { signalingThread.execute(r); }

  /** The state a description moves to, or null after reporting why it can't be set. */
  private SignalingState check(SdpObserver o, SessionDescription d, boolean local) {
    String what = "Failed to set " + (local ? "local " : "remote ") + (d == null ? "" : d.type.name().toLowerCase() + " ") + "sdp: ";
    SignalingState mine = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
    SignalingState theirs = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
    SignalingState next = null;
    String error;
    // PRANSWER and ROLLBACK, which the real peer accepts, fail here with a set failure.
    if (closed) error = "Called in wrong state: closed";
    else if (d == null || d.description == null || !d.description.startsWith("v=0")) error = "SessionDescription is NULL or could not be parsed.";
    else if (d.type != SessionDescription.Type.OFFER && d.type != SessionDescription.Type.ANSWER) error = "this stand-in handles only offers and answers.";
    else {
      if (d.type == SessionDescription.Type.OFFER && (signalingState == SignalingState.STABLE || signalingState == mine)) next = mine;
      if (d.type == SessionDescription.Type.ANSWER && signalingState == theirs) next = SignalingState.STABLE;
      error = "Called in wrong state: " + signalingState.name().toLowerCase();
    }
    if (next == null) {
      String message = what + error;
      post(() -> o.onSetFailure(message));
    }
    return next;
  }

  private void changeSignaling(SignalingState next) {
    if (next == signalingState) return;
    signalingState = next;
    post(() -> observer.onSignalingChange(next));
  }

  /** Once offer and answer are both in place for a new pair of ICE credentials: one host candidate, then connected. */
  private void maybeConnect() {
    if (signalingState != SignalingState.STABLE || localDescription == null || remoteDescription == null) return;
    String key = ufrag + ":" + remoteUfrag;
    if (key.equals(iceKey)) return;
    iceKey = key;
    // The real peer gathers candidates from its network interfaces and ICE servers. Here the
    // RTCConfiguration never reaches the peer, so STUN and TURN servers play no part.
    IceCandidate candidate = new IceCandidate(lines.isEmpty() ? "0" : lines.get(0).mid, 0,
        "candidate:" + (1 + random.nextInt(999_999_999)) + " 1 udp 2122260223 127.0.0.1 " + (49152 + random.nextInt(16384))
            + " typ host generation 0 ufrag " + ufrag + " network-id 1");
    post(() -> {
      if (closed) return;
      observer.onIceGatheringChange(IceGatheringState.GATHERING);
      observer.onIceCandidate(candidate);
      observer.onIceGatheringChange(IceGatheringState.COMPLETE);
      if (iceState == IceConnectionState.CONNECTED) return;
      // This connects without any remote candidate or reachable remote peer, whereas the real peer
      // moves to connected only after a connectivity check succeeds.
      if (move(IceConnectionState.CHECKING, PeerConnectionState.CONNECTING) && move(IceConnectionState.CONNECTED, PeerConnectionState.CONNECTED))
        observer.onIceConnectionReceivingChange(true);
    });
  }

  private boolean move(IceConnectionState ice, PeerConnectionState connection) {
    synchronized (this) {
      if (closed) return false;
      iceState = ice;
      connectionState = connection;
    }
    observer.onIceConnectionChange(ice);
    observer.onConnectionChange(connection);
    return true;
  }

  private String sdp(boolean offer) {
    StringBuilder b = new StringBuilder("v=0\r\no=- ").append(sessionId).append(' ').append(version++)
        .append(" IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
    Set<String> streams = new LinkedHashSet<>();
    for (RtpTransceiver t : lines) {
      b.append(' ').append(t.mid);
      streams.addAll(t.getSender().streamIds);
    }
    b.append("\r\na=msid-semantic: WMS");
    for (String s : streams) b.append(' ').append(s);
    b.append("\r\n");
    for (RtpTransceiver t : lines) {
      boolean audio = t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
      String local = t.direction.name().toLowerCase().replace("_", "");
      String direction = offer ? local
          : direction(sends(local) && receives(t.remoteDirection), receives(local) && sends(t.remoteDirection));
      // Only opus and VP8 are written, each with one fixed payload type, unlike the longer codec
      // lists the real engine offers and negotiates.
      b.append("m=").append(audio ? "audio 9 UDP/TLS/RTP/SAVPF 111" : "video 9 UDP/TLS/RTP/SAVPF 96")
          .append("\r\nc=IN IP4 0.0.0.0\r\na=rtcp:9 IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag)
          .append("\r\na=ice-pwd:").append(pwd).append("\r\na=ice-options:trickle\r\na=fingerprint:sha-256 ").append(fingerprint)
          .append("\r\na=setup:").append(offer ? "actpass" : "active").append("\r\na=mid:").append(t.mid)
          .append("\r\na=").append(direction).append("\r\n");
      MediaStreamTrack track = t.getSender().track();
      if (sends(direction))
        for (String s : t.getSender().streamIds)
          b.append("a=msid:").append(s).append(' ').append(track != null ? track.id : t.getSender().id).append("\r\n");
      b.append("a=rtcp-mux\r\n").append(audio
          ? "a=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
          : "a=rtpmap:96 VP8/90000\r\na=rtcp-fb:96 nack\r\na=rtcp-fb:96 nack pli\r\n");
    }
    return b.toString();
  }

  /** Reads the m-sections of an SDP into sections and returns its ICE ufrag. */
  private static String parse(String sdp, List<Section> sections) {
    String ufrag = null;
    Section s = null;
    for (String line : sdp.split("\r?\n")) {
      if (line.startsWith("m=")) {
        String kind = line.substring(2).split(" ")[0];
        // Application m-sections are skipped, so a remote data channel is never reported through
        // onDataChannel, unlike with the real peer.
        s = kind.equals("audio") || kind.equals("video") ? new Section() : null;
        if (s != null) {
          s.kind = kind;
          s.mid = String.valueOf(sections.size());
          sections.add(s);
        }
      } else if (line.startsWith("a=ice-ufrag:") && ufrag == null) ufrag = line.substring(12).trim();
      else if (s == null) continue;
      else if (line.startsWith("a=mid:")) s.mid = line.substring(6).trim();
      else if (line.startsWith("a=msid:") && !line.startsWith("a=msid:-")) s.streams.add(line.substring(7).split(" ")[0]);
      else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) s.direction = line.substring(2);
    }
    return ufrag;
  }

  private String freshMid() {
    for (int n = 0; ; n++) {
      boolean used = false;
      for (RtpTransceiver t : transceivers) used |= String.valueOf(n).equals(t.mid);
      if (!used) return String.valueOf(n);
    }
  }

  private static MediaStreamTrack.MediaType type(String kind) {
    return kind.equals("audio") ? MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO : MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO;
  }

  private static boolean sends(String direction) { return direction.equals("sendrecv") || direction.equals("sendonly"); }

  private static boolean receives(String direction) { return direction.equals("sendrecv") || direction.equals("recvonly"); }

  private static String direction(boolean send, boolean receive) {
    return send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive");
  }

  private static String token(int length) {
    String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < length; i++) b.append(alphabet.charAt(random.nextInt(alphabet.length())));
    return b.toString();
  }

  private static String fingerprint() {
    StringBuilder b = new StringBuilder();
    // These are random bytes, not a hash of any certificate, since no DTLS runs here.
    for (int i = 0; i < 32; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
    return b.toString();
  }
}

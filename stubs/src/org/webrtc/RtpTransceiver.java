// Stand-in for org.webrtc's RtpTransceiver: kind, direction, sender and receiver, and the mid the SDP gave it.
package org.webrtc;

import java.util.List;
import java.util.UUID;

/**
 * Plain fields replace the native transceiver. setDirection always returns true, while the real
 * one can fail, as on a stopped transceiver.
 */
public class RtpTransceiver {
  public enum RtpTransceiverDirection { SEND_RECV, SEND_ONLY, RECV_ONLY, INACTIVE }

  public static final class RtpTransceiverInit {
    final RtpTransceiverDirection direction;
    final List<String> streamIds;

    public RtpTransceiverInit(RtpTransceiverDirection direction, List<String> streamIds) {
      this.direction = direction;
      this.streamIds = streamIds;
    }
  }

  private final MediaStreamTrack.MediaType mediaType;
  private final RtpSender sender;
  private final RtpReceiver receiver;
  volatile RtpTransceiverDirection direction;
  final boolean fromAddTrack;
  String mid;
  String remoteDirection = "inactive";
  boolean receiving;

  RtpTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiverDirection direction, List<String> streamIds, boolean fromAddTrack) {
    this.mediaType = mediaType;
    this.direction = direction;
    this.fromAddTrack = fromAddTrack;
    boolean audio = mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO;
    sender = new RtpSender(audio ? "audio" : "video", streamIds);
    String remoteId = UUID.randomUUID().toString();
    receiver = new RtpReceiver(audio ? new AudioTrack(remoteId) : new VideoTrack(remoteId));
  }

  public MediaStreamTrack.MediaType getMediaType() { return mediaType; }

  public RtpSender getSender() { return sender; }

  public RtpReceiver getReceiver() { return receiver; }

  public boolean setDirection(RtpTransceiverDirection direction) {
    this.direction = direction;
    return true;
  }
}

// Stand-in for org.webrtc's CapturerObserver: a type only, since no capturer here produces frames.
package org.webrtc;

public interface CapturerObserver {}

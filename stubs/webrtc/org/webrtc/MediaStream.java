// Stand-in for the WebRTC Android SDK class of this name (io.github.webrtc-sdk:android) for runs
// and tests on the JVM, where the SDK's native library cannot load. Only what WebRtcTransport uses.
package org.webrtc;

/** Only a parameter type of PeerConnection.Observer here; the stand-in carries no media. */
public class MediaStream {
    private MediaStream() {}
}

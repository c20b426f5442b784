// Stand-in for the WebRTC Android SDK class of this name (io.github.webrtc-sdk:android) for runs
// and tests on the JVM, where the SDK's native library cannot load. Only what WebRtcTransport uses.
package org.webrtc;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Negotiates one data channel over loopback TCP instead of ICE/DTLS/SCTP. createOffer listens on a
 * port of 127.0.0.1 and writes it (with an ice-ufrag) into the offer's SDP; the answering side
 * connects to it when the offer is set as its remote description and sends the ufrag, the offering
 * side replies with the channel's label, and the answering side gets that channel through
 * Observer.onDataChannel. A side's channel opens once the socket is up and both descriptions are
 * set. Every observer call runs on this connection's event thread, like WebRTC's signaling thread.
 */
public class PeerConnection {
    private static final String LOOPBACK = "127.0.0.1";
    private static final int CONNECT_TIMEOUT_MS = 30_000;
    private static final Pattern PORT = Pattern.compile("(?m)^m=application (\\d+) ");
    private static final Pattern ADDRESS = Pattern.compile("(?m)^c=IN IP4 (\\S+)");
    private static final Pattern UFRAG = Pattern.compile("(?m)^a=ice-ufrag:(\\S+)");

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();
    }

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER,
        CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        public final List<String> urls;

        private IceServer(List<String> urls) {
            this.urls = urls;
        }

        public static Builder builder(String uri) {
            List<String> urls = new ArrayList<>();
            urls.add(uri);
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public IceServer createIceServer() {
                return new IceServer(urls);
            }
        }
    }

    /** The ICE servers are kept but not used: the stand-in only connects on 127.0.0.1. */
    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final Observer observer;
    private final ExecutorService events = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection-events");
        t.setDaemon(true);
        return t;
    });
    private final String ufrag = UUID.randomUUID().toString().substring(0, 8);
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private volatile DataChannel channel;
    private volatile ServerSocket server;
    private volatile Socket socket;
    private volatile boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /** Only one channel, created before the offer, is negotiated. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        channel = new DataChannel(label, this);
        return channel;
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (channel == null) {
                sdpObserver.onCreateFailure("stand-in: create the data channel before the offer");
                return;
            }
            try {
                if (server == null) {
                    server = new ServerSocket(0, 4, InetAddress.getByName(LOOPBACK));
                }
            } catch (IOException e) {
                sdpObserver.onCreateFailure(e.toString());
                return;
            }
            String sdp = sdp(server.getLocalPort());
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            SessionDescription remote = remoteDescription;
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
                return;
            }
            String sdp = sdp(9); // the answering side does not listen
            sdpObserver.onCreateSuccess(
                    new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            if (sdp.type == SessionDescription.Type.OFFER) {
                int port = server.getLocalPort();
                accept(server);
                observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 tcp 2130706431 "
                        + LOOPBACK + " " + port + " typ host tcptype passive"));
            }
            maybeOpen();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            if (sdp.type == SessionDescription.Type.OFFER) {
                Matcher port = PORT.matcher(sdp.description);
                Matcher address = ADDRESS.matcher(sdp.description);
                Matcher ufrag = UFRAG.matcher(sdp.description);
                if (!port.find() || !address.find() || !ufrag.find()) {
                    sdpObserver.onSetFailure("stand-in: offer has no port, address or ice-ufrag");
                    return;
                }
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                connect(address.group(1), Integer.parseInt(port.group(1)), ufrag.group(1));
            } else {
                SessionDescription local = localDescription;
                if (local == null || local.type != SessionDescription.Type.OFFER) {
                    sdpObserver.onSetFailure("answer without a local offer");
                    return;
                }
                remoteDescription = sdp;
                sdpObserver.onSetSuccess();
                maybeOpen();
            }
        });
    }

    /** Candidates change nothing here; like WebRTC, they need a remote description first. */
    public boolean addIceCandidate(IceCandidate candidate) {
        return !closed && remoteDescription != null;
    }

    public void close() {
        if (closed) return;
        closed = true;
        closeQuietly(server);
        DataChannel dc = channel;
        if (dc != null) dc.shutDown();
        post(() -> closeQuietly(socket)); // after a connected() that may be queued
    }

    public void dispose() {
        close();
        events.shutdown();
    }

    /** Runs [task] on the event thread unless the connection is gone. */
    void post(Runnable task) {
        try {
            events.execute(task);
        } catch (RejectedExecutionException e) {
            // disposed
        }
    }

    private String sdp(int port) {
        return "v=0\r\no=- " + Math.abs(ufrag.hashCode()) + " 2 IN IP4 " + LOOPBACK + "\r\n"
                + "s=-\r\nt=0 0\r\n"
                + "m=application " + port + " TCP/DTLS/SCTP webrtc-datachannel\r\n"
                + "c=IN IP4 " + LOOPBACK + "\r\na=ice-ufrag:" + ufrag + "\r\na=mid:0\r\n";
    }

    /** Offering side: takes the first connection presenting our ufrag; replies with the label. */
    private void accept(ServerSocket listener) {
        background("accept", () -> {
            listener.setSoTimeout(CONNECT_TIMEOUT_MS);
            while (true) {
                Socket s = listener.accept();
                s.setSoTimeout(CONNECT_TIMEOUT_MS);
                if (ufrag.equals(new DataInputStream(s.getInputStream()).readUTF())) {
                    s.setSoTimeout(0);
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeUTF(channel.label());
                    out.flush();
                    closeQuietly(listener);
                    post(() -> connected(s));
                    return;
                }
                s.close();
            }
        });
    }

    /** Answering side: connects, presents the offer's ufrag and learns the channel's label. */
    private void connect(String host, int port, String remoteUfrag) {
        background("connect", () -> {
            Socket s = new Socket(host, port);
            s.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            out.writeUTF(remoteUfrag);
            out.flush();
            String label = new DataInputStream(s.getInputStream()).readUTF();
            s.setSoTimeout(0);
            post(() -> {
                DataChannel dc = new DataChannel(label, this);
                channel = dc;
                if (!closed) observer.onDataChannel(dc);
                connected(s);
            });
        });
    }

    private void connected(Socket s) {
        if (closed) {
            closeQuietly(s);
            return;
        }
        socket = s;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        maybeOpen();
    }

    private void maybeOpen() {
        DataChannel dc = channel;
        Socket s = socket;
        if (closed || dc == null || s == null) return;
        if (localDescription == null || remoteDescription == null) return;
        try {
            dc.open(s);
        } catch (IOException e) {
            dc.shutDown();
        }
    }

    private interface IoTask {
        void run() throws IOException;
    }

    /** Runs a blocking socket step on its own thread; a failure fails the connection. */
    private void background(String name, IoTask task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException e) {
                post(() -> {
                    if (!closed) observer.onIceConnectionChange(IceConnectionState.FAILED);
                });
            }
        }, "PeerConnection-" + name);
        t.setDaemon(true);
        t.start();
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}

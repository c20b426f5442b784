// Stand-in for the WebRTC Android SDK class of this name (io.github.webrtc-sdk:android) for runs
// and tests on the JVM, where the SDK's native library cannot load. Only what WebRtcTransport uses.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * A data channel carried by one loopback TCP socket (set up by PeerConnection). Each message is a
 * frame: binary flag (1 byte), length (4 bytes), payload. Observer calls run on the owning
 * PeerConnection's event thread, in order.
 */
public class DataChannel {
    public static class Init {
        public Init() {}
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    private final String label;
    private final PeerConnection owner;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;
    private volatile boolean disposed;
    private Socket socket;
    private DataOutputStream out;

    DataChannel(String label, PeerConnection owner) {
        this.label = label;
        this.owner = owner;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public String label() {
        return label;
    }

    public State state() {
        checkNotDisposed();
        return state;
    }

    public boolean send(Buffer buffer) {
        checkNotDisposed();
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        synchronized (this) {
            if (state != State.OPEN) return false;
            try {
                out.writeBoolean(buffer.binary);
                out.writeInt(bytes.length);
                out.write(bytes);
                out.flush();
                return true;
            } catch (IOException e) {
                shutDown();
                return false;
            }
        }
    }

    public void close() {
        checkNotDisposed();
        shutDown();
    }

    public void dispose() {
        checkNotDisposed();
        observer = null;
        shutDown();
        disposed = true;
    }

    /** Called on the event thread once the socket is up: opens the channel and starts reading. */
    synchronized void open(Socket socket) throws IOException {
        if (state == State.OPEN) return;
        if (state != State.CONNECTING) {
            socket.close();
            return;
        }
        this.socket = socket;
        out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        state = State.OPEN;
        notifyStateChange();
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    boolean binary = in.readBoolean();
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    owner.post(() -> {
                        Observer o = observer;
                        if (o == null || state != State.OPEN) return;
                        o.onMessage(new Buffer(ByteBuffer.wrap(bytes), binary));
                    });
                }
            } catch (IOException e) {
                shutDown(); // the other side closed or the socket dropped
            }
        }, "DataChannel-" + label + "-reader");
        reader.setDaemon(true);
        reader.start();
    }

    /** Closes the socket (the other side sees it drop) and reports CLOSED once. */
    synchronized void shutDown() {
        if (state == State.CLOSED) return;
        state = State.CLOSED;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
        notifyStateChange();
    }

    private void notifyStateChange() {
        owner.post(() -> {
            Observer o = observer;
            if (o != null) o.onStateChange();
        });
    }

    private void checkNotDisposed() {
        if (disposed) throw new IllegalStateException("DataChannel has been disposed.");
    }
}

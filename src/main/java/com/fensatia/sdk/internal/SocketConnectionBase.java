/*
 * Wraps a java.net.Socket. Each constructor except the no-argument one connects at once, and the
 * stream methods and close act on that socket. The five-argument constructor binds to a local
 * address before it connects.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/** A TCP connection, optionally bound to a local address. */
public class SocketConnectionBase implements Connection {
    protected Socket socket;

    public SocketConnectionBase() {
    }

    public SocketConnectionBase(String host, int port) throws IOException {
        this.socket = new Socket(host, port);
    }

    /**
     * The mode byte is not used; this connects the same way as the two-argument constructor.
     */
    public SocketConnectionBase(String host, int port, byte mode) throws IOException {
        this(host, port);
    }

    public SocketConnectionBase(String host, int port, String hostBindTo, int portBindTo, byte mode) throws IOException {
        // Created unconnected so that bind can run before connect.
        this.socket = new Socket();
        try {
            this.socket.bind(new InetSocketAddress(hostBindTo, portBindTo));
            this.socket.connect(new InetSocketAddress(host, port));
        } catch (IOException | RuntimeException e) {
            // Closing on failure releases the bound socket; an error from close is dropped so that
            // the original exception is the one rethrown.
            try {
                this.socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Does nothing here; PlainSocketConnection overrides it to turn keep-alive on.
     */
    public void enableKeepAlive() throws IllegalArgumentException, IOException {
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return socket.getInputStream();
    }

    @Override
    public DataInputStream openDataInputStream() throws IOException {
        // Each call wraps the same socket stream in a new DataInputStream.
        return new DataInputStream(openInputStream());
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public void close() throws IOException {
        // The socket stays null after the no-argument constructor, and close then does nothing.
        if (socket != null) socket.close();
    }
}

package com.fensatia.sdk.internal;

import java.io.IOException;
import java.util.Vector;

/**
 * One eSocket session run on ConnectionWorker's thread. It connects to the addresses in messages
 * (an esocket:// address opens an ESocketConnection, tunnelled through the parent's session when
 * there is one), hands each incoming message vector to the dispatcher and writes the queued ones.
 */
class SocketConnection extends BufferedConnection {
    final SocketConnection parent;
    final String namespace;
    final RequestDispatcher dispatcher;
    final MessageCodec codec;
    final CertificateStore certificateStore;
    final ClientHandshake handshake;
    ESocketConnection eSocket;
    private TypedDataReader reader;
    private TypedDataOutputStream writer;

    SocketConnection(SocketConnection parent, String namespace, RequestDispatcher dispatcher, MessageCodec codec,
            CertificateStore certificateStore, ClientHandshake handshake) {
        this.parent = parent;
        this.namespace = namespace;
        this.dispatcher = dispatcher;
        this.codec = codec;
        this.certificateStore = certificateStore;
        this.handshake = handshake;
    }

    /** Starts connecting to the addresses in messages. */
    void open() throws Exception {
        start();
    }

    @Override
    public void openStore(String address) throws Exception {
        if (!address.startsWith("esocket://")) {
            super.openStore(address);
            return;
        }
        eSocket = new ESocketConnection(certificateStore, codec, handshake, 263);
        connection = (Connection) eSocket.connect(parent == null ? null : parent.eSocket, null, address);
    }

    @Override
    public void connect(String address) throws Exception {
        try {
            super.connect(address);
        } catch (Exception e) {
            onConnectFailed();
            throw e;
        }
        reader = new TypedDataReader(input);
        writer = new TypedDataOutputStream(output);
    }

    @Override
    public void onConnected() {
        send(dispatcher.nextMessage());
        start2();
    }

    @Override
    public void onDisconnected() {
        stop();
    }

    /** The session is up. */
    public void start2() {
    }

    /** The session was closed on request. */
    public void stop() {
    }

    /** The session broke off. */
    protected void onReset() {
    }

    protected void onConnectFailed() {
    }

    protected void shutdown() throws Exception {
        disconnect();
    }

    public int send(Object message) {
        return enqueue(message);
    }

    @Override
    public Object readMessage() throws Exception {
        try {
            return receive();
        } catch (Exception e) {
            onReset();
            throw e;
        }
    }

    /** Reads one message; system requests are answered, application messages go to the dispatcher. */
    protected Object receive() throws Exception {
        Vector message = reader.readVector();
        if (!dispatcher.handleMessage(message)) {
            Object reply = dispatcher.dispatch(message);
            if (reply instanceof Object[]) reply = ((Object[]) reply)[0];
            if (reply != null) send(reply);
        }
        return message;
    }

    @Override
    public void keepAlive() throws Exception {
        send(dispatcher.nextMessage());
    }

    @Override
    public void beginBatch() {
    }

    @Override
    public void write(Object data) throws IOException {
        writer.writeVectorWithId((Vector) data);
    }

    @Override
    public void endBatch() throws IOException {
        writer.flush();
    }
}

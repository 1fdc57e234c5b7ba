/*
 * Sets up an encrypted, multiplexed socket session and then acts as a Connection whose streams are
 * the command reader and the command writer. connect parses the target name, opens either a direct
 * framed socket or a tunnel through an existing ESocketConnection, and runs the handshake: a
 * certificate hello (217), a challenge exchange (205/206) unless a stored session can be resumed,
 * and a finished command (218). After that a thread runs the CommandReader and the session is
 * saved for later resumption. The connections table maps ids to request or response connections;
 * ESocketOutputStream allocates ids from it, while deliverData and deliverResult route payloads to
 * its entries by id.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ESocketConnection implements Connection {

    public final int protocolVersion;
    /**
     * Must be set before a challenge (205) is sent or common names are checked; sendCommand and
     * validateCommonName dereference it.
     */
    public FensatiaCertificate companyCert = null;
    public byte[] userCert = null;
    /**
     * Filled with a fresh random IV each time command 205 is built.
     */
    public byte[] sessionKey = null;
    public byte[] challenge = null;
    /**
     * Session id sent in the hello (217). It stays empty for a new session and holds the stored
     * session id when one is resumed.
     */
    public byte[] initialPacket = new byte[0];
    public boolean trusted = false;

    ESocketOutputStream output = null;
    KeySession session = null;
    protected String commonName = null;
    /**
     * Maps connection ids from allocateConnectionId to RequestConnection or ResponseConnection
     * objects. Every access locks the table itself.
     */
    protected final Hashtable<Integer, Object> connections = new Hashtable<>();

    private int port;
    private String host;
    private Connection connection;
    private CommandReader reader = null;
    private final CertificateStore keyStore;
    private final MessageCodec sessionStore;
    private final ClientHandshake responseHandler;

    public ESocketConnection(CertificateStore keyStore, MessageCodec sessionStore, ClientHandshake responseHandler, int protocolVersion) {
        this.keyStore = keyStore;
        this.sessionStore = sessionStore;
        this.responseHandler = responseHandler;
        this.protocolVersion = protocolVersion;
    }

    public final BaseConnection connect(ESocketConnection eSocket, String fensatiaCommonName, String name) throws IOException {
        InputStream inputStream;
        ByteArrayOutputStream byteOutputStream;
        this.commonName = fensatiaCommonName;

        if (name == null) {
            throw new RuntimeException("name is null");
        }

        String requestParamaters;
        int paramPos = name.indexOf(";");
        // Parameters are split off only when the semicolon is not the first character. They keep
        // their leading semicolon so they can be appended unchanged.
        if (paramPos > 0) {
            requestParamaters = name.substring(paramPos);
            name = name.substring(0, paramPos);
        } else {
            requestParamaters = "";
        }

        int colonPos = name.lastIndexOf(':');
        if (name.length() <= colonPos + 1) {
            throw new RuntimeException("No port specified.");
        }

        String portOnly = name.substring(colonPos + 1);
        this.port = Integer.parseInt(portOnly);
        this.host = name.substring(10, colonPos);
        name = "socket://" + host + ":" + portOnly + requestParamaters;

        int handShakeIterations = 3;

        // With a parent eSocket, the traffic is tunnelled as a request over that connection, so it
        // is not framed again. A direct socket gets framing on both directions.
        if (eSocket != null) {
            RequestConnection tunnelRequest = new EmptyBodyConnection();
            tunnelRequest.markFinished();
            tunnelRequest.disableAsync();
            connection = (Connection) tunnelRequest.open(eSocket, name, 3, false);
            inputStream = connection.openInputStream();
            byteOutputStream = new BufferingOutputStream(connection.openOutputStream());
        } else {
            connection = (Connection) ConnectionFactory.openConnection(name);
            inputStream = new FramedInputStream(connection.openInputStream());
            byteOutputStream = new FramedOutputStream(new BufferingOutputStream(connection.openOutputStream()));
        }

        reader = new CommandReader(this, inputStream, keyStore, responseHandler);
        output = new ESocketOutputStream(this, byteOutputStream, keyStore);

        KeySession retrievedSession;
        try {
            // A store failure is treated the same as having no stored session.
            retrievedSession = sessionStore.loadSession(name);
        } catch (EntryException entryEX) {
            retrievedSession = null;
        }

        if (retrievedSession == null) {
            session = new KeySession();
            initialPacket = new byte[0];
        } else {
            session = retrievedSession;
            initialPacket = session.sessionId;
        }

        // Hello/certificate exchange; 227 asks for a certificate renewal and another attempt
        while (handShakeIterations > 0) {
            try {
                output.sendCommand(217, null, null);
            } catch (IOException exOnSending) {
                throw closeOnFailure(new IOException("eSocket handshaking interrupted. Failed to send users's certificate. " + exOnSending.getMessage()));
            }
            try {
                switch (reader.readCommand()) {
                    case 217:
                        handShakeIterations = 0;
                        break;
                    case 227:
                        if (--handShakeIterations == 0) {
                            throw new IOException("Unable to renew user certificate.");
                        }
                        break;
                    default:
                        throw new IOException("HelloCertCmd expected.");
                }
            } catch (IOException exOnReading) {
                throw closeOnFailure(new IOException("eSocket handshaking interrupted. Expecting company's certificate. " + exOnReading.getMessage()));
            }
        }

        // Resumption holds only if the id sent in the hello still equals the session's id after
        // the reply and all four session keys are present. Otherwise a new challenge must be
        // exchanged.
        boolean isReusedSession = initialPacket != null
                && session.sessionId != null
                && ByteArrayUtil.arraysEqual(initialPacket, session.sessionId)
                && session.remoteKey != null
                && session.localKey != null
                && session.cipherKey != null
                && session.macKey != null;

        if (!isReusedSession) {
            try {
                output.sendCommand(205, null, null);
            } catch (IOException exOnSending) {
                throw closeOnFailure(new IOException("eSocket handshaking interrupted. Failed to send company's challenge. " + exOnSending.getMessage()));
            }
            try {
                if (reader.readCommand() != 206) {
                    throw new IOException("ChalRespCmd expected.");
                }
            } catch (IOException exOnReading) {
                throw closeOnFailure(new IOException("eSocket handshaking interrupted. Failed to receive company's challenge response and user's challenge. " + exOnReading.getMessage()));
            }
        }

        try {
            // Command 218 encrypts session.cipherKey with session.remoteKey, so both keys must be
            // set by this point, either from a stored session or by the exchange above.
            output.sendCommand(218, null, null);
        } catch (Exception exOnSending) {
            throw closeOnFailure(new IOException("eSocket handshaking interrupted. Failed to send finished command. " + exOnSending.getMessage()));
        }

        // The reader thread starts only after the handshake. Before that, readCommand is called
        // directly on this thread.
        new Thread(reader).start();

        try {
            sessionStore.saveSession(name, session);
        } catch (EntryException e) {
            /* ignore */
        }

        return this;
    }

    /**
     * Closes the underlying connection and returns the handshake error for the caller to throw. A
     * failure while closing is dropped so that it cannot hide that error.
     */
    private IOException closeOnFailure(IOException failure) {
        try {
            connection.close();
        } catch (IOException ignored) {
            // The handshake failure is the one reported.
        }
        return failure;
    }

    /**
     * Without an explicit common name, the host parsed in connect must match the company
     * certificate's name. Otherwise the explicit name must match. companyCert has to be set before
     * this is called.
     */
    public final void validateCommonName() throws IOException {
        if (commonName == null && !host.equals(companyCert.commonName)) {
            throw new IOException("eSocket common name validation failed. Expected CN: " + host + " Company CN: " + companyCert.commonName);
        }

        if (commonName != null && !commonName.equals(companyCert.commonName)) {
            throw new IOException("eSocket common name validation failed. Expected CN: " + commonName + " Company CN: " + companyCert.commonName);
        }
    }

    @Override
    public final void close() throws IOException {
        // Child connections are closed first. The socket is closed even if one of them fails.
        if (connection != null) {
            try {
                closeAll();
            } finally {
                connection.close();
            }
        }
    }

    @Override
    public final InputStream openInputStream() throws IOException {
        // Before connect has assigned connection, none of the streams are available.
        if (connection == null) {
            throw new IOException();
        }

        return reader;
    }

    @Override
    public final DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    @Override
    public final OutputStream openOutputStream() throws IOException {
        if (connection == null) {
            throw new IOException();
        }

        return output;
    }

    @Override
    public final DataOutputStream openDataOutputStream() throws IOException {
        if (connection == null) {
            throw new IOException();
        }

        return new DataOutputStream(output);
    }

    /**
     * Does nothing. Buffered output is sent by flushing the stream from openOutputStream, which
     * emits command 219.
     */
    @Override
    public final void flush() throws IllegalArgumentException, IOException {
    }

    /**
     * Scans ids from 1 to 65534 and takes the first free one, so released ids are reused. The lock
     * is taken once per id, which makes each check and insert atomic. If all ids are taken, the
     * loop ends at 65535 and an exception is thrown.
     */
    public final int allocateConnectionId(Object object) throws IOException {
        int availableId;
        for (availableId = 1; availableId < 65535; ++availableId) {
            synchronized (connections) {
                if (!connections.containsKey(availableId)) {
                    connections.put(availableId, object);
                    break;
                }
            }
        }

        if (availableId == 65535) {
            throw new IOException("No more ConnectionId's available.");
        }

        return availableId;
    }

    /**
     * Data for an unknown id, or for an id that does not hold a RequestConnection, is dropped
     * without an error.
     */
    public final void deliverData(int connectionId, byte[] data) throws IOException {
        synchronized (connections) {
            Object obj = connections.get(connectionId);

            if (obj != null && obj instanceof RequestConnection) {
                RequestConnection requestConnection = (RequestConnection) obj;
                requestConnection.appendInput(data);
            }
        }
    }

    /**
     * Only ResponseConnection entries receive results. Other ids are ignored.
     */
    public final void deliverResult(int connectionId, int statusCode, String responseMessage, String[] responseNames, String[] responseValues, byte[] data) throws IOException {
        synchronized (connections) {
            Object obj = connections.get(connectionId);
            if (obj != null && obj instanceof ResponseConnection) {
                ResponseConnection responseConnection = (ResponseConnection) obj;
                responseConnection.setResponse(statusCode, responseMessage, responseNames, responseValues, data);
            }
        }
    }

    /**
     * Sends a disconnect with an empty error id. The id is released even if sending fails.
     */
    public final void sendCloseAndRelease(int connectionId) throws IOException {
        synchronized (this.connections) {
            try {
                output.sendDisconnect(connectionId, "");
            } finally {
                releaseConnectionId(connectionId);
            }
        }
    }

    public final void releaseConnectionId(int connectionId) throws IOException {
        synchronized (connections) {
            connections.remove(connectionId);
        }
    }

    /**
     * Only RequestConnection entries are reset and released. Any other entry is left in the table.
     */
    public final void closeConnection(int connectionId) throws IOException {
        synchronized (this.connections) {
            Object obj = connections.get(connectionId);
            if (obj != null && obj instanceof RequestConnection) {
                RequestConnection requestConnection = (RequestConnection) obj;
                try {
                    requestConnection.reset();
                } finally {
                    releaseConnectionId(connectionId);
                }
            }
        }
    }

    /**
     * Closes every child but does not remove it from the table. A failure is printed and the loop
     * continues, so one bad child does not keep the rest open.
     */
    public final void closeAll() throws IOException {
        synchronized (this.connections) {
            Enumeration connectionIds = connections.keys();

            while (connectionIds.hasMoreElements()) {
                Integer connectionId = (Integer) connectionIds.nextElement();

                try {
                    Object connection = connections.get(connectionId);
                    if (connection instanceof RequestConnection) {
                        ((RequestConnection) connection).close();
                    } else if (connection instanceof ResponseConnection) {
                        ((ResponseConnection) connection).close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

}

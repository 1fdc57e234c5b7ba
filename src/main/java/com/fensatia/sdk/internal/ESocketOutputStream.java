/*
 * Writes protocol packets for an ESocketConnection. Each packet is a leading byte 1, a command
 * code and a list of tagged fields, written to the wrapped stream and flushed at once. Bytes
 * written to this stream itself collect in the inherited buffer and go out as encrypted command
 * 219 on flush. Command 205 is encrypted with the company certificate's public key and 217 is
 * written without encryption. Commands 218 to 224 are encrypted with the session's remote key
 * under a fresh random IV. The send methods are synchronized on this stream so that concurrent
 * sends do not interleave their packets.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public final class ESocketOutputStream extends ByteArrayOutputStream {

    protected final ESocketConnection connection;
    protected final TypedDataOutputStream packetWriter;
    private final CertificateStore keyStore;

    public ESocketOutputStream(ESocketConnection connection, OutputStream outputStream, CertificateStore keyStore) {
        this.connection = connection;
        packetWriter = new TypedDataOutputStream(outputStream);
        this.keyStore = keyStore;
    }

    @Override
    public final void close() throws IOException {
        try {
            connection.closeAll();
        } finally {
            packetWriter.close();
            super.close();
        }
    }

    @Override
    public final synchronized void flush() throws IOException {
        // Sends the first count bytes of the inherited buffer as command 219, then resets count so
        // the next write starts an empty buffer.
        sendCommand(219, null, null);
        count = 0;
    }

    /**
     * Reserves a connection id for requestConnection before the packet is built, and returns it so
     * the caller can match later replies. The five fields are id, method, path, port and data,
     * encrypted as one command 220 payload.
     */
    public final synchronized int sendConnect(RequestConnection requestConnection, int method, String path, int port, byte[] data) throws IOException {
        int connectionId = connection.allocateConnectionId(requestConnection);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TypedDataOutputStream s = new TypedDataOutputStream(o);
        s.writeShortCount(5);
        s.writeTaggedShort(connectionId);
        s.writeTaggedByte(method);
        s.writeTaggedString(path);
        s.writeTaggedShort(port);
        s.writeTaggedByteArray(data);
        s.flush();
        sendCommand(220, o.toByteArray(), null);
        return connectionId;
    }

    /**
     * In tagged form, the id and data are both encrypted inside command 221. Otherwise only the id
     * is encrypted, and the data is passed as the extra third field of command 223.
     */
    public final synchronized void sendData(boolean isTagged, int connectionId, byte[] data) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TypedDataOutputStream s = new TypedDataOutputStream(o);

        if (isTagged) {
            s.writeShortCount(2);
        }

        if (isTagged) {
            s.writeTaggedShort(connectionId);
            s.writeTaggedByteArray(data);
        } else {
            s.writeShort(connectionId);
        }

        s.flush();

        if (isTagged) {
            sendCommand(221, o.toByteArray(), null);
        } else {
            sendCommand(223, o.toByteArray(), data);
        }
    }

    public final synchronized void sendDisconnect(int connectionId, String errorId) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TypedDataOutputStream s = new TypedDataOutputStream(o);
        s.writeShortCount(3);
        s.writeTaggedShort(connectionId);
        s.writeTaggedByte(0);
        s.writeTaggedString(errorId);
        s.flush();
        sendCommand(222, o.toByteArray(), null);
    }

    /**
     * The header block follows two fixed bytes. Its count is twice the map size because keys and
     * values are each written as a UTF string: two headers give 4. Empty or null values are
     * written as empty strings.
     */
    public final synchronized int sendRequest(ResponseConnection requestConnection, String url, int method, Hashtable requestHeaders, byte[] requestContent) throws IOException {
        int connectionId = connection.allocateConnectionId(requestConnection);
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        TypedDataOutputStream s = new TypedDataOutputStream(o);
        s.writeShortCount(5);
        s.writeTaggedShort(connectionId);
        s.writeTaggedString(url);
        s.writeTaggedByte(method);
        s.writeByte(13);
        s.writeByte(11);
        s.writeShort(requestHeaders.size() * 2);
        Enumeration keys = requestHeaders.keys();

        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            s.writeUTF(key);
            String value = (String) requestHeaders.get(key);

            if (value == null || !(value instanceof String) || value.length() == 0) {
                value = "";
            }

            s.writeUTF(value);
        }

        s.writeTaggedByteArray(requestContent);
        s.flush();
        sendCommand(224, o.toByteArray(), null);
        return connectionId;
    }

    public final synchronized void sendCommand(int command, byte[] data, byte[] transitEncryptionKey) throws IOException {
        // This is written before any checks, so a later exception leaves a partial packet in the
        // writer.
        packetWriter.writeByte(1);
        packetWriter.writeShortCode(command);
        switch (command) {
            case 205:
                // The field count is 2: the certificate serial and the encrypted block.
                packetWriter.writeShortCount(2);

                if (connection == null) {
                    throw new IOException("Internal instance varaible eSocket is null.");
                }

                if (connection.companyCert == null) {
                    throw new IOException("Company's user cert is null.");
                }

                packetWriter.writeTaggedByteArray(connection.companyCert.getSerialBytes());
                ByteArrayOutputStream dataBuffer = new ByteArrayOutputStream();
                TypedDataOutputStream dataBufferWriter = new TypedDataOutputStream(dataBuffer);
                // The encrypted block holds the current time in seconds, the new session key and a
                // new 16-byte MAC key. Both keys are also stored on the connection as side
                // effects.
                dataBufferWriter.writeShortCount(3);
                dataBufferWriter.writeTaggedInt((int) (new Date().getTime() / 1000));
                connection.sessionKey = SecureRandomUtil.randomIv();
                dataBufferWriter.writeTaggedByteArray(connection.sessionKey);
                connection.session.macKey = SecureRandomUtil.randomBytesOf(16);
                dataBufferWriter.writeTaggedByteArray(connection.session.macKey);
                dataBufferWriter.flush();

                try {
                    byte[] transformed = connection.companyCert.transformWithPublicKey(true, dataBuffer.toByteArray());
                    packetWriter.writeTaggedByteArray(transformed);
                } catch (Exception exOnEncryption) {
                    throw new IOException("Asymmetric encryption with company's certificated failed. " + exOnEncryption.getMessage());
                }

                dataBuffer.reset();
                dataBufferWriter.close();
                break;
            // Both 206 and unknown codes produce only the leading byte and the code.
            case 206:
                break;
            case 217:
                // The field count is 3: the protocol version, the session id to resume (possibly
                // empty) and this client's certificate. A missing or empty certificate aborts the
                // send.
                packetWriter.writeShortCount(3);
                packetWriter.writeTaggedShort(connection.protocolVersion);
                packetWriter.writeTaggedByteArray(connection.initialPacket);
                byte[] certBytes = keyStore.getCertBytes();

                if (certBytes != null && certBytes.length != 0) {
                    packetWriter.writeTaggedByteArray(certBytes);
                } else {
                    throw new RuntimeException();
                }
                break;
            case 218:
            case 219:
            case 220:
            case 221:
            case 222:
            case 223:
            case 224:
                int dataLen;
                switch (command) {
                    case 218:
                        if (connection == null) {
                            throw new IOException("Internal instance varaible eSocket is null.");
                        }

                        if (connection.session.cipherKey == null) {
                            throw new IOException("Initial client symmetric packet is null.");
                        }

                        // The finished command carries the session's cipher key as its payload and
                        // clears any pending challenge.
                        data = connection.session.cipherKey;
                        connection.challenge = null;
                        dataLen = data.length;
                        break;
                    case 219:
                        // Only the first count bytes of the buffer are encrypted, so stale bytes
                        // beyond count are not sent.
                        data = this.buf;
                        dataLen = this.count;
                        break;
                    default:
                        if (data == null) {
                            throw new IOException("Buffer to forward is null.");
                        }

                        dataLen = data.length;
                        break;
                }

                // Protocol versions from 263 on use a 12-byte IV, older ones 16 bytes
                byte[] iv = SecureRandomUtil.randomBytes((connection.protocolVersion < 263 ? 0 : 1) != 0 ? 12 : 16);

                if (connection.session.remoteKey == null) {
                    throw new IOException("Symmetric key is null.");
                }

                // The cipher is chosen by protocol version and keyed with session.remoteKey. The
                // IV travels in clear as the first field so that the other side can decrypt.
                byte[] encryptedData = CipherFactory.createCipher(connection.protocolVersion, CipherMode.ENCRYPT, connection.session.remoteKey, iv).process(data, dataLen);

                switch (command) {
                    case 218:
                    case 219:
                    case 220:
                    case 221:
                    case 222:
                    case 224:
                        packetWriter.writeShortCount(2);
                        packetWriter.writeTaggedByteArray(iv);
                        packetWriter.writeTaggedByteArray(encryptedData);
                        break;
                    case 223:
                        packetWriter.writeShortCount(3);
                        packetWriter.writeTaggedByteArray(iv);
                        packetWriter.writeTaggedByteArray(encryptedData);
                        // For 223 the bytes passed as transitEncryptionKey are written as a third
                        // field, outside the encrypted part.
                        packetWriter.writeTaggedByteArray(transitEncryptionKey);
                        break;
                    default:
                        throw new IOException("Unhandled command.");
                }
                break;
            default:
                break;
        }

        // One flush per packet, so each command reaches the wrapped stream whole.
        packetWriter.flush();
    }

}

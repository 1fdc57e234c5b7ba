/*
 * Reads framed commands from the remote end-point and acts on each one. Every command is a flag
 * byte and a command code, usually followed by a field count and labeled fields read through
 * TypedDataReader. run() calls readCommand() in a loop until the stream ends or fails, then closes
 * everything. Handshake commands fill shared state on the ESocketConnection: time offset, session
 * keys, session id and company certificate. Its trusted flag is set only when a 218 command's
 * decrypted data starts with the MAC key, and it gates every data-carrying command. Decrypted
 * stream bytes go into this input stream through feed(), connection data and HTTP results go to
 * the connection, and a verified 227 command starts certificate renewal through the
 * ClientHandshake.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Reads all commands from the other end-point and hands received data on to
 * the ESocket connection and to this input stream.
 */
public final class CommandReader extends ByteFeedInputStream implements Runnable {
    /** Instance to callback with received data from other end-point */ 
    protected ESocketConnection eSocket;                                                  
    
    /** Reader used to parse commands from other end-point */   
    protected TypedDataReader reader;      

    /** store holding the user certificate */    
    private final CertificateStore credentials;
    
    /** the client session handshake */
    private final ClientHandshake handshake;

    /**
     * The raw stream is wrapped once, and every command is parsed from this shared reader. The
     * credentials are consulted only by the 206 challenge response, and the handshake is used only
     * by the 227 renewal command.
     */
    public CommandReader(ESocketConnection eSocket, InputStream reader, CertificateStore credentials, ClientHandshake handshake) {
        this.eSocket = eSocket;
        this.reader = new TypedDataReader(reader);   
        this.credentials = credentials;
        this.handshake = handshake;
    }
    
    
    /* ---------------------------------------------------------------------- *\
     * -                          InputStream support                       - *
    \* ---------------------------------------------------------------------- */
       
    /**
     * Close all connection on the socket followed by closing this InputStream.
     * @throws IOException 
     */
    @Override
    public final void close() throws IOException {
        // closeAll runs first. The finally block still closes the command reader and this stream
        // if closeAll throws, and that exception then propagates to the caller.
        try {
            eSocket.closeAll();
        } finally {
            reader.close();        
            super.close();
        }
    }
    
    
    /* ---------------------------------------------------------------------- *\
     * -                                 Reader                             - *
    \* ---------------------------------------------------------------------- */
    
    /**
     * Read incoming commands on this socket, until EOF or other exception.
     */
    @Override
    public final void run() {
        // The loop has no normal exit, so reading ends only through an exception. An EOFException
        // marks the ordinary end of the stream. Any other IOException also stops reading, and both
        // paths close the socket and this stream, dropping any exception thrown by close().
        try {
            // read all commands
            while(true) {
                readCommand();
            }
        } catch(EOFException eof) {
            // end of stream reached
            try {
                close();
            } catch(Exception e) {}
        } catch(IOException ioe) {
            ioe.getMessage();
            // reading stops after a failure
            try {
                close();
            } catch(Exception e) {}
        }        
    }
    
    /**
     * Read the next command from the input-stream, unpack it, and handle it.
     * 
     * @return the code of the command read, or 0 for an unknown command
     * @throws IOException
     */
    public final int readCommand() throws IOException {
        // Initialised so the variable is definitely assigned after the try block, where the flag
        // check uses it.
        byte b = 0;
        try {
            TypedDataReader cmdStream = this.reader;
            // EOFException is rethrown unchanged so run() can tell a clean end of stream from a
            // broken read. Other failures are rethrown as a plain IOException carrying the
            // original message.
            b = cmdStream.readByte();            
        } catch(EOFException eof) {
            throw eof;
        } catch(IOException ioe) {
            throw new IOException("Failed to read flag byte. " + 
                    ioe.getMessage());
        }
        
        // Only the lowest bit of the flag byte is checked, and it must be set. For example, 0x03
        // and 0x01 pass while 0x02 and 0x00 are rejected. Because b & 1 is always 0 or 1, a
        // negative flag byte is judged by its low bit too.
        if((b & 1) <= 0)
            throw new IOException("Unsupported flags; expected 1 instead of "
                    + b + ".");

        // Every labeled read takes a text naming the step being read; here it covers the command
        // code that selects the branch below.
        int cmd = reader.readLabeledCount("Failed to read command.");

        // Code 205 is never accepted from the company; the exception ends the read loop in run().
        if(cmd == 205)
            throw new IOException("Received unexpected ChalReqCmd from company.");
        else if(cmd == 209) {

            // ErrorCmd must carry exactly three fields, in order: error level, error code and
            // message.
            if(reader.readFieldCount("ErrorCmd, failed to read field count.") 
                    != 3) 
                throw new RuntimeEncodingException();
            
            int errorLevel = (int) reader.readLabeledUnsignedByte(
                    "ErrorCmd, failed to read error level.");
            int errorCode = (int) reader.readLabeledUnsignedShort(
                    "ErrorCmd, failed to read error code.");
            String errorMessage = reader.readLabeledString(
                    "ErrorCmd, failed to read error message.");
            
            // Level 0 is thrown as a CodedIOException carrying the code and message, which stops
            // run(). For any other level, the fields are read and the method returns 209.
            if(errorLevel == 0)
                // throw an exception to indicate that this is an error    
                throw new CodedIOException(errorCode, errorMessage);
            else {
                StringBuilder sb = new StringBuilder("ESocket Error: ");
                sb.append("Code=").append(errorCode);
                sb.append("; Message=").append(errorMessage);
            }
        } else if(cmd == 206) {
            // The challenge response carries two fields: the user certificate serial number and an
            // asymmetrically encrypted payload.
            if(reader.readFieldCount("ChalRespCmd, failed to read field count.") 
                    != 2)
                throw new RuntimeEncodingException();
            
            if(eSocket == null)
                throw new IOException("ChalRespCmd, internal instance "
                        + "varaible eSocket is null.");
            
            // The serial number in the command must equal the serial of the stored user
            // certificate before its private key is used on the payload.
            FensatiaCertificate userCertificate = credentials.getCertificate();
            byte[] userSn = reader.readLabeledByteArray(
                    "ChalRespCmd, failed to read user cerificate serial number.");
            if(!ByteArrayUtil.arraysEqual(userSn,
                    userCertificate.getSerialBytes()))
                throw new IOException("ChalRespCmd, user certificate "
                        + "serial number mismatch.");
            
            //Decrypt the nonce.
            byte[] encryptedSessionKey = reader.readLabeledByteArray(
                    "ChalRespCmd, failed to read asymmetricly encrypted data.");
            // Any failure in private-key decryption, checked or not, is turned into an
            // IOException, so run() ends the loop and closes the connection.
            TypedDataReader payload;
            try {
                // decrypted the first challenge.
                payload = new TypedDataReader(new ByteArrayInputStream(
                        userCertificate.decryptWithPrivateKey(
                            encryptedSessionKey)));
            } catch(Exception e) {
                throw new IOException("ChalRespCmd, asymmetric decryption "
                        + "failed. " + e.getMessage());
            }
            // The decrypted payload holds four fields, read in this order: company time stamp,
            // echoed challenge, user's challenge and initial client symmetric packet.
            if(payload.readFieldCount("ChalRespCmd, failed to read " + 
                    "payload's field count.") != 4)
                throw new RuntimeEncodingException();
            
            // company time stamp is in seconds
            long companyTimeStamp = payload.readLabeledInt(
                    "ChalRespCmd, failed to read time stamp.") * 1000L;
            // The stamp is multiplied by 1000L in long arithmetic, so large second counts cannot
            // overflow an int. For example, a stamp of 1000 s gives 1,000,000 ms; with a local
            // clock of 999,400 ms, timeOffset becomes +600 ms.
            long userTimeStamp = System.currentTimeMillis();
            eSocket.session.timeOffset = companyTimeStamp - userTimeStamp;
            
            // ensure challenge response matches.
            byte[] challengeResponse = payload.readLabeledByteArray(
                    "ChalRespCmd, failed to read company challenge response.");
            // The server must echo the session key this end sent. Any mismatch aborts before any
            // session key is derived.
            if(!ByteArrayUtil.arraysEqual(eSocket.sessionKey, 
                    challengeResponse)) 
                throw new IOException(
                        "ChalRespCmd, server failed to answer "
                        + "challenge correctly.");

            // store our response
            eSocket.challenge = payload.readLabeledByteArray(
                    "ChalRespCmd, failed to read user's challenge.");
            
            // xor the challenges to arrive at a common sym key.
            byte[] sendSymmetricKey = ByteArrayXor.xor(
                    eSocket.challenge, eSocket.sessionKey);
            // The XOR of the user's challenge and the session key must be computed before
            // sessionKey is cleared below. For example, bytes 0x0F and 0xF0 give 0xFF. The same
            // derived bytes become both the remote and the local key.
            eSocket.session.remoteKey = new EncodedPublicKey(
                    sendSymmetricKey);
            eSocket.session.localKey = new EncodedPublicKey(
                    sendSymmetricKey);
            // session key no longer needed.
            eSocket.sessionKey = null;
            // store the initial packet
            eSocket.session.cipherKey = payload.readLabeledByteArray(
                    "ChalRespCmd, failed to read initial client symmetric packet.");
        } else if(cmd == 217) {
            // ResumeHelloCertCmd carries three fields: protocol version, session id and the
            // company's DER certificate.
            if(reader.readFieldCount("ResumeHelloCertCmd, failed to read "
                    + "field count.") !=3)
                throw new RuntimeEncodingException();
            
            // The version must equal the connection's protocol version exactly; there is no range
            // of accepted versions.
            if(reader.readLabeledUnsignedShort(
                    "ResumeHelloCertCmd, failed to read protocol version.")
                    != eSocket.protocolVersion) 
                throw new IOException("Unsupported version.");
            
            eSocket.session.sessionId = reader.readLabeledByteArray(
                    "ResumeHelloCertCmd, failed to read sessionId.");
            
            if(eSocket == null)
                throw new IOException("ResumeHelloCertCmd, internal "
                        + "instance varaible eSocket is null.");
            
            // create certificates from received DER encoded data.
            try {
                // An empty certificate buffer is rejected. The raw bytes are kept in userCert and
                // the parsed certificate in companyCert. Every parse failure is rethrown as an
                // IOException.
                byte[] certBuffer = reader.readLabeledByteArray(
                        "ResumeHelloCertCmd, failed to read company's "
                        + "certificate.");
                if(certBuffer.length == 0)
                    throw new Exception("Company cert has null length.");
                
                eSocket.userCert = certBuffer;
                eSocket.companyCert = 
                    new FensatiaCertificate(new ByteArrayInputStream(
                        certBuffer));
                    
            } catch(Exception e) {
                throw new IOException("ResumeHelloCertCmd, failed to "
                        + "parse company's X.509 certificate. " + 
                        e.getMessage());
            }
            // The company certificate must be cacheable and of type 2 before its common name is
            // validated.
            if(!eSocket.companyCert.cacheable)
                throw new IOException("ResumeHelloCertCmd, untrusted "
                        + "company certificate.");
                                
            
            if(eSocket.companyCert.certificateType != 2)
                    throw new IOException("ResumeHelloCertCmd, company "
                            + "certificate not marked as company "
                            + "certificate.");

            eSocket.validateCommonName();
        } else if(cmd == 218 || cmd == 219 || cmd == 220 || cmd == 221 ||
                cmd == 222 || cmd == 223 || cmd == 225) {

            // This switch checks only the outer field count: two fields (IV and encrypted data)
            // for most codes, and three for 223, whose third field is read later from the command
            // stream. Given the enclosing condition, the default case cannot be reached.
            switch(cmd) {
                case 218:
                case 219:
                case 220:
                case 221:
                case 222:
                case 225:
                    if(reader.readFieldCount("Failed to read field count for "
                            + "command: " + cmd) != 2)
                        throw new RuntimeEncodingException();
                    break;
                case 223:
                    if(reader.readFieldCount("Failed to read field count. for "
                            + "command: " + cmd) != 3)
                        throw new RuntimeEncodingException();
                    break;
                default:
                    throw new IOException("Failed to read field count. "
                            + "Unhandled command.");
            }

            // cipher for decrypting incoming data.
            byte cmdIvBuffer[];
            
            // read the IV.
            cmdIvBuffer = reader.readLabeledByteArray(
                    "Failed to read explicit iv");

            // A null IV is rejected before the cipher is built with it.
            if(cmdIvBuffer == null)
                throw new IOException("Symmetric initialization vector is "
                        + "null.");
            
            // read the buffer needed to process the encrypted command.
            byte cmdEncDataBuffer[] = 
                    reader.readLabeledByteArray("Failed to read "
                    + "symmetrically encrypted data, command: " 
                    + cmd);

            // Symmetric key to decrypt the command.
            if(eSocket.session.remoteKey == null)
                throw new IOException("Symmetric key is null.");
            
            // cipher the encData and write into new buffer.
            byte decBuffer[] = CipherFactory.createCipher(
                    eSocket.protocolVersion, CipherMode.DECRYPT, 
                    eSocket.session.remoteKey, cmdIvBuffer).process(
                    cmdEncDataBuffer, cmdEncDataBuffer.length);

            // length of data written
            int decBufferLen = decBuffer.length;

            if(eSocket == null)
                throw new IOException("Command " + cmd + ", "
                        + "internal instance varaible eSocket is "
                        + "null.");

            // Each case that parses the decrypted bytes builds its own reader over them.
            TypedDataReader med = null;
            switch(cmd) {
                case 218:
                    // Finished check: the decrypted data must begin with the session MAC key,
                    // compared over macKey.length bytes. This is the only place trusted is set,
                    // and trusted is required by 219, 221, 222, 223, 225 and 210.
                    if(!ByteArrayUtil.prefixEquals(
                            eSocket.session.macKey, decBuffer,
                            eSocket.session.macKey.length))
                        throw new IOException("Finished from server failed.");
                    eSocket.trusted = true;
                    break;
                case 219:
                    if(!eSocket.trusted)
                        throw new IOException("Channel not secure");
                    // Decrypted bytes are appended to this input stream, so whoever reads from
                    // CommandReader receives them.
                    feed(decBuffer, decBufferLen);
                    break;
                case 220:
                    throw new IOException("ExpIvConnReqCmd not implemented.");
                case 221: {
                    if(!eSocket.trusted)
                        throw new IOException("Channel not secure");
                    
                    // The decrypted bytes form a nested typed payload with its own field count.
                    med = new TypedDataReader(
                            new ByteArrayInputStream(
                                decBuffer, 0, decBufferLen));
                    
                    // ConnDataCmd payload: connection id, then the forwarded buffer, which is
                    // handed to the connection with that id.
                    if(med.readFieldCount("ConnDataCmd, failed to read " +
                            "payload's field count.") != 2)
                        throw new RuntimeEncodingException();
                    
                    // read connection identifier and push the string to 
                    // the correct read buffer.
                    int connId2 = med.readLabeledUnsignedShort(
                            "ConnDataCmd, failed to read connection "
                            + "identifier.");
                    
                    // deliver the data to the correct handler
                    eSocket.deliverData(connId2, med.readLabeledByteArray(
                            "ConnDataCmd, failed to read forwarded " +
                                    "buffer."));
                    break;
                }
                case 222: {
                    if(!eSocket.trusted)
                        throw new IOException("Channel not secure");
                    
                    med = new TypedDataReader(
                            new ByteArrayInputStream(
                                decBuffer, 0, decBufferLen));
                    
                    // Three fields: connection id, close result and close message. The result and
                    // message must still be consumed so the payload is read in order, and then the
                    // connection with that id is closed.
                    if(med.readFieldCount("ExpIvConnCloseCmd, failed to read " +
                            "payload's field count.") != 3)
                        throw new RuntimeEncodingException();
                    
                    int connId3 = med.readLabeledUnsignedShort(
                            "ExpIvConnCloseCmd, failed to read connection "
                            + "identifier.");
                    
                    // close result and message are read but not used
                    med.readLabeledUnsignedByte(
                            "ExpIvConnCloseCmd, failed to " +
                                    "connection close result.");
                    
                    med.readLabeledString(
                            "ExpIvConnCloseCmd, failed to " +
                                    "connection close message.");
                    
                    eSocket.closeConnection(connId3);
                    break;
                }
                case 223: {
                    if(!eSocket.trusted)
                        throw new IOException("Channel not secure");
                    
                    med = new TypedDataReader(
                            new ByteArrayInputStream(
                                decBuffer, 0, decBufferLen));
                    
                    // read connection identifier from the decrypted data.
                    int connId = 0;
                    try {
                        // Unlike 221, the decrypted payload here is a bare unsigned short with no
                        // field count or label. It holds only the connection id.
                        connId = med.readUnsignedShort();
                    } catch(IOException ioe) {
                        throw new IOException(
                                "ConnData2Cmd, failed to read connection " +
                                "identifier. " + ioe.getMessage());
                    }

                    // the forwarded buffer follows unencrypted on the
                    // command stream
                    byte[] buffer = reader.readLabeledByteArray(
                            "ExpIvConnUnEncDataCmd, failed to read forwarded "
                            + "buffer.");
                    
                    // deliver the data to the correct handler
                    eSocket.deliverData(connId, buffer);
                    break;
                }
                // ExpIvConnHttpRespCmd payload has five fields: connection id, response code,
                // response message, headers and body.
                case 225: {
                    if(!eSocket.trusted) 
                        throw new IOException("Channel not secure");
                    
                    TypedDataReader med2 = new TypedDataReader(
                            new ByteArrayInputStream(
                                decBuffer, 0, decBufferLen));

                    if(med2.readFieldCount("ExpIvConnHttpRespCmd, failed to read " 
                            + "payload's field count.") != 5)
                        throw new RuntimeEncodingException();
                    
                    int connId2 = med2.readLabeledUnsignedShort("ConnDataCmd, failed"
                            + " to read connection identifier.");
                    
                    // read response code.
                    int responseCode = med2.readLabeledUnsignedShort(
                            "ExpIvConnHttpRespCmd, failed to read response code.");
                    
                    // read response message
                    String responseMessage = med2.readLabeledString(
                            "ExpIvConnHttpRespCmd, failed to read response "
                            + "message.");
                    
                    // read stringified headers
                    if(med2.readByte() != 13) 
                        throw new IOException("ExpIvConnHttpRespCmd, expected "
                                + "array.");

                    // The header field has no labeled reader. Its two marker bytes are checked
                    // directly, matching the array and string-array messages.
                    if(med2.readByte() != 11) 
                        throw new IOException("ExpIvConnHttpRespCmd, expected "
                                + "array of string.");
     
                    int headersLen = 0;
                    try { 
                        // This count is the number of strings, not the number of header pairs.
                        headersLen = med2.readUnsignedShort();
                    } catch(IOException ioe) {
                        throw new IOException("ExpIvConnHttpRespCmd, expected "
                                + "array size.");
                    }
                    
                    // Strings alternate key and value, so the count must be even. For example, 6
                    // strings give headersCount 3, and 5 are rejected.
                    if((headersLen % 2) != 0)
                        throw new IOException("ExpIvConnHttpRespCmd, expected "
                                + "even number of strings.");
                    
                    int headersCount = headersLen/2;
                    
                    String headersKeys[] = new String[ headersCount ];
                    String headersValues[] = new String[ headersCount ];
                    
                    // Each pair is read as key first, then value, using plain UTF strings without
                    // labels.
                    for(int hI = 0; hI < headersCount; ++hI) {
                        headersKeys[hI] = med2.readUTF();
                        headersValues[hI] = med2.readUTF();
                    }
                    
                    // read the payload data
                    byte[] buffer = med2.readLabeledByteArray(
                            "ExpIvConnHttpRespCmd, failed to read forwarded " +
                                    "buffer.");
                    
                    // deliver the data to the correct handler
                    eSocket.deliverResult(connId2, responseCode,
                            responseMessage, headersKeys,
                            headersValues, buffer);
                    break;
                }
                default:
                    throw new IOException("Unhandled command, cmd = " + cmd);
            }
        } else if(cmd == 210) {

            // Control commands are refused until the 218 Finished check has set trusted.
            if(!eSocket.trusted)
                throw new IOException("Channel not secure");
            
            byte payloadBuffer2[];
            TypedDataReader med2;

            // Two outer fields: the control message bytes, and a signature that is read after the
            // message has been parsed.
            if(reader.readFieldCount("ControlCmd, failed to read "
                    + "field count.") != 2)
                throw new RuntimeEncodingException();
            
            payloadBuffer2 = reader.readLabeledByteArray("ControlCmd, "
                    + "failed to read forwarded control message.");
            
            // The control message is parsed as a nested seven-field payload; every field except
            // the algorithm id is read only to advance.
            med2 = new TypedDataReader(new ByteArrayInputStream(
                            payloadBuffer2));
            
            // read the payload
            if(med2.readFieldCount("ControlCmd, failed to read "
                    + "payload's field count.") != 7)
                throw new IOException(
                        "Illegal number of fields exception: " +
                    med2.readLength()); 
            
            // these payload fields are read but not used
            med2.readLabeledUnsignedByte(
                    "ControlCmd, failed to read payload's error level.");
            
            med2.readLabeledUnsignedByte(
                    "ControlCmd, failed to read payload's error type.");
            
            med2.readLabeledString(
                    "ControlCmd, failed to read payload's error message.");
            
            med2.readLabeledByteArray(
                    "ControlCmd, failed to read payload's company serial "
                    + "number.");
            
            med2.readLabeledByteArray(
                    "ControlCmd, failed to read payload's user serial "
                    + "number.");
            
            med2.readLabeledByteArray(
                    "ControlCmd, failed to read payload's user subject "
                    + "field.");
            
            Digest digest = null;
            
            int algorithmId = med2.readLabeledUnsignedByte(
                    "ControlCmd, failed to read payload's algorithm "
                    + "identifier.");
            
            // Algorithm id 0 compares the raw message, 1 uses SHA-1, 2 uses SHA-256 and 3 uses
            // SHA-512. Any other value is rejected before the signature is read.
            if(algorithmId == 0)
                ;// the payload is compared without hashing
            else if(algorithmId == 1)
                digest = new Sha1Digest();
            else if(algorithmId == 2)
                digest = new Sha256Digest();
            else if(algorithmId == 3)
                digest = new Sha512Digest();
            else
                // no idea what to use for hashing.
                throw new IOException("Unsupported hashing algorithm.");
            
            // With a digest, payloadBuffer2 is replaced by the hash of the whole control message.
            // The comparison below then checks the hash rather than the raw bytes.
            if(digest != null) {
                byte[] digestBuffer = new byte[digest.getDigestSize()];
                digest.update(payloadBuffer2, 0, payloadBuffer2.length);
                digest.doFinal(digestBuffer);
                payloadBuffer2 = digestBuffer;
            }
            
            // read signature
            byte[] signature = reader.readByteArray();
            
            if(eSocket == null)
                throw new IOException("ControlCmd, internal instance"
                        + " varaible eSocket is null.");
            
            if(eSocket.companyCert == null)
                throw new IOException("ControlCmd, company's user "
                        + "certificate is null.");
            byte[] decryptedSignature;
            try {
                // The signature is transformed with the company certificate's public key, and any
                // failure here becomes an IOException.
                decryptedSignature = eSocket.companyCert.transformWithPublicKey(
                    false, signature);
            } catch(Exception e) {
                throw new IOException(
                        "ControlCmd, asymmetric decryption failed.");
            }
            
            // digest buffer.
            byte signatureDigest[];
            try {
                // The transformed signature is parsed as an ASN.1 sequence, and its second element
                // is taken as the signed digest.
                signatureDigest = (byte[]) ((Vector) new Asn1Parser(
                        new ByteArrayInputStream(decryptedSignature)).readObject(true))
                        .elementAt(1);
            } catch(Exception e) {
                throw new IOException("ControlCmd, failed to parse "
                        + "decrypted signature. " + e.getMessage());
            }
            
            // The message digest, or the raw message for id 0, must equal the digest recovered
            // from the signature byte for byte.
            if(!ByteArrayUtil.arraysEqual(payloadBuffer2, signatureDigest))
                throw new IOException("Control message signature fail.");

        } else if(cmd == 226) {
            // no fields to read
        } else if(cmd == 227) {
            // RenewCertCmd carries two outer fields: the renewal message and a signature over it,
            // read after the message is parsed.
            if(reader.readFieldCount("RenewCertCmd, failed to read "
                    + "field count.") != 2)
                throw new RuntimeEncodingException();
            
            byte[] message = reader.readLabeledByteArray(
                    "RenewCertCmd, failed to read forwarded cert renew  message.");
           
            TypedDataReader med = new TypedDataReader(
                new ByteArrayInputStream(message));

            // The renewal message is a nested seven-field payload, read strictly in order.
            if(med.readFieldCount("RenewCertCmd, failed to read payload's " 
                    + "field count.")!=7)
                throw new IOException("Illegal number of fields exception: " +
                    med.readLength()); 
            
            if(med.readLabeledUnsignedShort("RenewCertCmd, failed to read "
                    + "protocol version.")!=eSocket.protocolVersion)
                throw new EncodingException("Unsupported version.");
            
            // The company time stamp is read only to advance to the certificate field.
            med.readLabeledInt(
                    "RenewCertCmd, failed to read company timestamp.");
            
            try {
                // The parsed certificate replaces eSocket.companyCert and is the one used to
                // verify the signature below.
                eSocket.companyCert = new FensatiaCertificate(new ByteArrayInputStream(
                        med.readLabeledByteArray("RenewCertCmd, failed to "
                        + "read company's certificate.")));
            } catch(Exception e) {
                throw new IOException("RenewCertCmd, failed to parse "
                        + "company's X.509 certificate. " + e.getMessage());
            }
            
            if(!eSocket.companyCert.cacheable)
                throw new IOException("RenewCertCmd, untrusted company "
                        + "certificate.");
            
            if(eSocket.companyCert.certificateType != 2)
                    throw new IOException("RenewCertCmd, company "
                            + "certificate not marked as company "
                            + "certificate.");

            eSocket.validateCommonName();
            
            // user certificate, key size and validity are read but not used
            med.readLabeledByteArray(
                    "RenewCertCmd, failed to user certificate.");
            
            med.readLabeledUnsignedShort(
                    "RenewCertCmd, failed to new private key size.");
            
            med.readLabeledUnsignedShort(
                    "RenewCertCmd, failed to new validity.");
            
            
            Digest digest = null;
            
            // Same algorithm table as ControlCmd. For id 0, a null digest is passed to verify().
            int algorithmId = med.readLabeledUnsignedByte(
                    "RenewCertCmd, failed to read payload's algorithm identifier.");
            
            if(algorithmId == 0)
                ;// no digest
            else if(algorithmId == 1)
                digest = new Sha1Digest();
            else if(algorithmId == 2)
                digest = new Sha256Digest();
            else if(algorithmId == 3)
                digest = new Sha512Digest();
            else
                // no idea what to use for hashing.
                throw new IOException("Unsupported hashing algorithm.");
            
            byte[] signature = reader.readByteArray();
            
            if(eSocket == null)
                throw new IOException("RenewCertCmd, internal instance"
                        + " varaible eSocket is null.");
            
            if(eSocket.companyCert == null)
                throw new IOException("RenewCertCmd, company's user"
                        + " certificate is null.");
            // A false result throws inside the try, so the catch wraps it again, giving a message
            // that starts "RenewCertCmd, signature failed:".
            try {
                if(!eSocket.companyCert.verify(digest, message, signature))
                    throw new IOException(
                        "RenewCertCmd, signature failed.");
            } catch(Exception e) {
                throw new IOException(
                        "RenewCertCmd, signature failed: "+ e.getMessage());
            }
            
            try {
                // The verified message and signature are sent back through the handshake with a
                // new certificate request. Any exception from renewal is dropped, and the command
                // still returns 227.
                handshake.renewCertificate(message, signature);
            } catch(Exception e) {}
            
        } else {
            // unknown commands are ignored
            return 0;
        }
        // The code of every handled command is returned; unknown codes return 0 from the else
        // branch.
        return cmd;
    }
}

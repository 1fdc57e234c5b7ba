/*
 * Assembles a DER certification request for an RSA key pair. buildRequest encodes the public key
 * as a SubjectPublicKeyInfo. signRequest then builds the to-be-signed body, signs it with SHA-256
 * and wraps body, algorithm identifier and signature in an outer SEQUENCE. Each nested structure
 * is built the same way: its contents go into a scratch DerOutputStream, and the flushed bytes are
 * wrapped as a tag-length-value by a second stream, so an inner length is known before the outer
 * one is written. Optional extension values pass down through buildTbsRequest, buildAttributes and
 * buildExtensions into a single extensionRequest attribute.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;

/**
 * Builds DER-encoded, signed certification requests.
 */
public final class CertRequestBuilder {

    /**
     * Both key halves are cast to AsymmetricKeyParameter, so a pair of any other type fails with
     * ClassCastException before anything is encoded.
     */
    public static byte[] buildRequest(byte[] subject, AsymmetricCipherKeyPair keyPair, BigInteger[] extensionValues) throws Exception {
        AsymmetricKeyParameter publicKey = (AsymmetricKeyParameter) keyPair.publicKey;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerOutputStream out = new DerOutputStream(buffer);

        ByteArrayOutputStream algorithmBuffer = new ByteArrayOutputStream();
        DerOutputStream algorithmOut = new DerOutputStream(algorithmBuffer);
        // rsaEncryption
        algorithmOut.writeSequence(encodeOid("1.2.840.113549.1.1.1"));

        ByteArrayOutputStream keyBuffer = new ByteArrayOutputStream();
        DerOutputStream keyOut = new DerOutputStream(keyBuffer);
        // Modulus and then exponent, in that order, form the content of the RSAPublicKey.
        keyOut.writeInteger(publicKey.modulus);
        keyOut.writeInteger(publicKey.exponent);
        keyOut.flush();
        byte[] keyEncoded = keyBuffer.toByteArray();

        ByteArrayOutputStream sequenceBuffer = new ByteArrayOutputStream();
        DerOutputStream sequenceOut = new DerOutputStream(sequenceBuffer);
        // Tag 0x30 wraps the two integers into the RSAPublicKey SEQUENCE, which becomes the
        // payload of the BIT STRING below.
        sequenceOut.writeTlv(0x30, keyEncoded);
        sequenceOut.flush();

        algorithmOut.writeBitString(sequenceBuffer.toByteArray());
        algorithmOut.flush();
        // algorithmBuffer now holds the AlgorithmIdentifier followed by the BIT STRING, and
        // wrapping both in a SEQUENCE gives the SubjectPublicKeyInfo passed on as
        // encodedPublicKey.
        out.writeSequence(algorithmBuffer.toByteArray());
        out.flush();

        byte[] encodedPublicKey = buffer.toByteArray();
        // SHA-256 here must match the sha256WithRSAEncryption identifier written in signRequest,
        // or the request carries a signature that cannot be checked against its declared
        // algorithm.
        SignerEngine signer = new SignerEngine(new Sha256Digest());
        KeyWithRandom keyWithRandom = new KeyWithRandom(
                (AsymmetricKeyParameter) keyPair.privateKey,
                SecureRandomUtil.getRandom()
        );
        byte[] request = signRequest(subject, encodedPublicKey, extensionValues, signer, keyWithRandom);
        return request;
    }

    /**
     * The signature covers the exact DER bytes of the body, and those same bytes are copied
     * unchanged into the output. publicKey must already be a complete SubjectPublicKeyInfo,
     * because it is written verbatim.
     */
    public static byte[] signRequest(byte[] subject, byte[] publicKey, BigInteger[] extensionValues, SignatureCallback signer, AlgorithmParams keyWithRandom) throws Exception {
        byte[] unsignedRequest = buildTbsRequest(subject, publicKey, extensionValues);

        ByteArrayOutputStream signatureBuffer = new ByteArrayOutputStream();
        DerOutputStream sigOut = new DerOutputStream(signatureBuffer);

        // init(true, ...) puts the signer into signing mode with the private key and randomness,
        // so it must come before update.
        signer.init(true, keyWithRandom);
        signer.update(unsignedRequest, unsignedRequest.length);
        sigOut.writeBitString(signer.generateSignature());
        sigOut.flush();

        ByteArrayOutputStream requestBuffer = new ByteArrayOutputStream();
        DerOutputStream requestOut = new DerOutputStream(requestBuffer);
        // Body, signature algorithm and signature BIT STRING must appear in this order inside the
        // outer SEQUENCE.
        requestOut.write(unsignedRequest);
        // sha256WithRSAEncryption
        requestOut.writeSequence(encodeOid("1.2.840.113549.1.1.11"));
        requestOut.write(signatureBuffer.toByteArray());
        requestOut.flush();

        byte[] requestBytes = requestBuffer.toByteArray();
        ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
        DerOutputStream finalOut = new DerOutputStream(finalBuffer);
        finalOut.writeTlv(0x30, requestBytes);
        finalOut.flush();
        return finalBuffer.toByteArray();
    }

    /**
     * Produces the body SEQUENCE of version, subject name, SubjectPublicKeyInfo and attributes.
     * The subject is validated first, so a malformed name throws before any encoding.
     */
    private static byte[] buildTbsRequest(byte[] subject, byte[] publicKey, BigInteger[] extensionValues) throws IOException {
        validateSubject(subject);

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerOutputStream out = new DerOutputStream(buffer);
        
        // Version 0 is the only version value defined for this request structure.
        out.writeInteger(BigInteger.ZERO);
        out.write(subject);
        out.write(publicKey);
        
        // buildAttributes returns null when there are no extension values, and that null is passed
        // on as is.
        byte[] attributes = buildAttributes(extensionValues);
        out.writeContextSpecific(attributes);
        out.flush();

        byte[] requestBytes = buffer.toByteArray();
        ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
        DerOutputStream finalOut = new DerOutputStream(finalBuffer);
        finalOut.writeTlv(0x30, requestBytes);
        finalOut.flush();
        return finalBuffer.toByteArray();
    }

    /**
     * Encodes SEQUENCE { extensionRequest OID, SET { SEQUENCE of Extension } }. It returns null
     * rather than an empty encoding when buildExtensions has nothing to emit.
     */
    private static byte[] buildAttributes(BigInteger[] extensionValues) throws IOException {
        byte[] extension = buildExtensions(extensionValues);
        if (extension == null) return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerOutputStream out = new DerOutputStream(buffer);
        out.writeTlv(0x30, extension);
        out.flush();
        byte[] sequence = buffer.toByteArray();

        ByteArrayOutputStream attrBuffer = new ByteArrayOutputStream();
        DerOutputStream attrOut = new DerOutputStream(attrBuffer);
        // PKCS #9 extensionRequest
        attrOut.writeOid("1.2.840.113549.1.9.14");
        attrOut.writeSet(sequence);
        attrOut.flush();
        byte[] attribute = attrBuffer.toByteArray();

        ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
        DerOutputStream finalOut = new DerOutputStream(finalBuffer);
        finalOut.writeTlv(0x30, attribute);
        finalOut.flush();
        
        return finalBuffer.toByteArray();
    }

    /**
     * Builds one Extension SEQUENCE { OID, OCTET STRING } holding a SEQUENCE of context-tagged
     * primitives, one per value in array order. No critical flag is written, so the extension
     * reads as non-critical. A null or empty array yields null, and a null element throws
     * NullPointerException.
     */
    private static byte[] buildExtensions(BigInteger[] extensionValues) throws IOException {
        if (extensionValues == null || extensionValues.length == 0) return null;

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerOutputStream out = new DerOutputStream(buffer);
        out.writeOid("1.3.6.1.4.1.38235.1.9");

        ByteArrayOutputStream valuesBuffer = new ByteArrayOutputStream();
        DerOutputStream valuesOut = new DerOutputStream(valuesBuffer);
        
        for (BigInteger extensionValue : extensionValues) {
            // toByteArray gives minimal two's-complement bytes. For example, 255 becomes 00 FF
            // (two bytes), while 127 stays 7F.
            valuesOut.writeContextPrimitive(extensionValue.toByteArray());
        }
        valuesOut.flush();

        byte[] values = valuesBuffer.toByteArray();
        ByteArrayOutputStream sequenceBuffer = new ByteArrayOutputStream();
        DerOutputStream sequenceOut = new DerOutputStream(sequenceBuffer);
        sequenceOut.writeTlv(0x30, values);
        sequenceOut.flush();
        byte[] sequence = sequenceBuffer.toByteArray();

        ByteArrayOutputStream octetBuffer = new ByteArrayOutputStream();
        DerOutputStream octetOut = new DerOutputStream(octetBuffer);
        // Tag 0x04 makes the OCTET STRING that carries the extension's encoded value.
        octetOut.writeTlv(0x04, sequence);
        octetOut.flush();

        out.write(octetBuffer.toByteArray());
        out.flush();

        byte[] extension = buffer.toByteArray();
        ByteArrayOutputStream finalBuffer = new ByteArrayOutputStream();
        DerOutputStream finalOut = new DerOutputStream(finalBuffer);
        finalOut.writeTlv(0x30, extension);
        finalOut.flush();
        
        return finalBuffer.toByteArray();
    }

    /**
     * Returns the OID plus NULL without a wrapper; callers add the enclosing SEQUENCE.
     */
    private static byte[] encodeOid(String oid) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DerOutputStream out = new DerOutputStream(buffer);
        out.writeOid(oid);
        out.writeNull();
        out.flush();
        
        return buffer.toByteArray();
    }

    private static void validateSubject(byte[] subject) throws IOException {
        // The subject must hold at least a tag and a length byte and start with the SEQUENCE tag
        // 0x30. A null array throws NullPointerException here, and both checks throw
        // IllegalArgumentException rather than IOException.
        if (subject.length < 2 || subject[0] != 0x30) {
            throw new IllegalArgumentException("Invalid subject format");
        }
        if (!DerLengthChecker.hasValidDerLength(subject)) {
            throw new IllegalArgumentException("Invalid subject length or format");
        }
    }

}

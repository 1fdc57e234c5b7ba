package com.fensatia.sdk.internal;

import java.io.IOException;
import java.math.BigInteger;

/**
 * The SDK's key material by alias in a KeyRecordStore: certificate requests with their key pair,
 * certificates with their private key, eSocket sessions and small byte values.
 */
public final class MessageCodec {
    private final KeyRecordStore store;

    public MessageCodec(ManagedRecordStoreConfig config) throws EntryException {
        this.store = new KeyRecordStore(config);
    }

    private SerializableKey get(byte[] alias) throws EntryException {
        return store.get(new Alias(alias));
    }

    /** Keeps a certificate request and its key pair until the certificate arrives. */
    void saveRequest(byte[] alias, byte[] subject, byte[] csr, AsymmetricCipherKeyPair keys) throws EntryException, IOException {
        SerializableRsaPrivateCrtKey privateKey = new SerializableRsaPrivateCrtKey();
        privateKey.crtParams = (RsaCrtParams) keys.privateKey;
        store.put(new Alias(alias), new KeyDERSubjectCSRAsymmetricKeyPair(subject, csr,
                new SerializableRSAKeyParameters(keys.publicKey), privateKey));
    }

    /** Makes a key pair of the given size, stores its signed request under alias and returns the request. */
    byte[] createCsr(byte[] alias, byte[] subject, int keySize) throws Exception {
        AsymmetricCipherKeyPair keys = SecureRandomUtil.generateKeyPair(keySize);
        byte[] csr = CertRequestBuilder.buildRequest(subject, keys, new BigInteger[0]);
        saveRequest(alias, subject, csr, keys);
        return csr;
    }

    /** Joins a certificate to the key pair of the request stored under alias; false when there is none. */
    boolean storeCertificate(byte[] alias, byte[] certificate) throws EntryException, IOException {
        SerializableKey request = get(alias);
        if (!(request instanceof KeyDERSubjectCSRAsymmetricKeyPair)) return false;
        store.put(new Alias(alias), new KeyDERX509CertificateWithPrivateKey(certificate,
                ((KeyDERSubjectCSRAsymmetricKeyPair) request).getPrivateKey()));
        return true;
    }

    /** The certificate stored under alias, or null. */
    byte[] readRecord(byte[] alias) throws EntryException {
        SerializableKey key = get(alias);
        return key instanceof KeyDerCertificate ? ((KeyDerCertificate) key).getDerBytes() : null;
    }

    /** The private key of the certificate stored under alias, or null. */
    AsymmetricKeyParameter readKeyParameters(byte[] alias) throws EntryException {
        SerializableKey key = get(alias);
        if (!(key instanceof KeyDERX509CertificateWithPrivateKey)) return null;
        SerializableKey privateKey = ((KeyDERX509CertificateWithPrivateKey) key).getPrivateKey();
        return privateKey instanceof SerializableRsaPrivateCrtKey ? ((SerializableRsaPrivateCrtKey) privateKey).crtParams : null;
    }

    void deleteRecord(byte[] alias) throws EntryException, IOException {
        store.remove(new Alias(alias));
    }

    void writeValue(byte[] alias, byte[] value) throws EntryException, IOException {
        store.put(new Alias(alias), new KeyByteArray(value));
    }

    byte[] readValue(byte[] alias) throws EntryException, IOException {
        SerializableKey key = get(alias);
        return key instanceof KeyByteArray ? ((KeyByteArray) key).getBytes() : null;
    }

    KeySession loadSession(String name) throws EntryException {
        SerializableKey key = get(name.getBytes());
        return key instanceof KeyESocketSession ? ((KeyESocketSession) key).getSession() : null;
    }

    void saveSession(String name, KeySession session) throws EntryException, IOException {
        store.put(new Alias(name.getBytes()), new KeyESocketSession(session));
    }
}

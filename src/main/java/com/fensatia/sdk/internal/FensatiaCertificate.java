/*
 * Parses a DER-encoded X.509 certificate carrying an RSA key, hashes its TBS bytes with the digest
 * the certificate declares, and checks the signature against an issuer key looked up by name in a
 * key cache. When more certificates follow the first in the stream, they are parsed first,
 * recursively, into one shared table, so keys from later in the chain are ready when the leading
 * certificate is verified. A self-issued certificate is verified with its own key and may seed the
 * cache. Other certificates need their issuer's key to be cached already. The built object then
 * offers RSA encryption, decryption, signing and verification with its key pair.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.AbstractList;
import java.util.Date;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Provides access to Certificate fields and operations.
 */
public final class FensatiaCertificate {
    /**
     * Process-wide issuer key table, keyed by the issuer or subject name objects. It is written
     * only when a certificate is parsed without trailing chain certificates; chain parsing works
     * on a copy of it.
     */
    private static Hashtable cachedKeys = new Hashtable();
    /**
     * Serial number of the certificate
     */
    public final BigInteger serialNumber;
    /**
     * Common name, or cn (copied from subject), of the certificate
     */
    public final String commonName;
    /**
     * Indicates if the signature on the certificate was valid
     */
    public final boolean signatureValid;
    /**
     * True if the signature was valid; only the key of a valid CA certificate is cached for verifying others
     */
    public final boolean cacheable;
    /**
     * Copied from the verifying CachedKey's modulus field, or zero when verification failed. For a
     * self-issued certificate that field holds its own serial number, and each cached descendant
     * inherits its parent's value, so the value points back to the self-issued certificate the
     * chain was checked against.
     */
    public final BigInteger verifyingModulus;
    /**
     * -1 = not marked by an extended key usage purpose
     * 1, 2 = marked by one of the two recognised extended key usage purposes
     * 3 = self-signed root certificate
     */
    public final int certificateType;
    /**
     * The parsed TBS section of the certificate
     */
    public final TbsCertificate tbsCertificate;
    /**
     * One PKCS#1 v1.5 RSA cipher shared by transformWithPublicKey and decryptWithPrivateKey; each
     * of them re-initialises it before use.
     */
    protected AsymmetricBlockCipher cipher = new Pkcs1Encoding(new RsaEngine());
    /**
     * Null unless the three-argument constructor supplied a key; sign and decryptWithPrivateKey
     * use it.
     */
    public final AsymmetricKeyParameter privateKey;
    /**
     * Built from the modulus and exponent found in the subject public key.
     */
    public AsymmetricKeyParameter publicKey;

    /**
     * Parses the raw ASN.1 sequence encoded certificate and its signature chain to get a usable structure.
     *
     * @param inputStream The ASN.1 sequence representing the X.509 certificate.
     * @param cacheKeys   Certificate is lazily cacheable and the flag specifies whether it should actually be cached.
     */
    private FensatiaCertificate(InputStream inputStream, boolean cacheKeys, AsymmetricKeyParameter privateKey, Hashtable cache) throws Exception {
        byte[] tbs;
        Vector algSignature;
        byte[] hash;
        byte[] signature;
        CachedKey parent;
        // Reads only the outer certificate sequence and leaves any following certificates in the
        // stream; its three elements come back as raw byte arrays, which are parsed one by one
        // below.
        final Vector vertSequence = (Vector) new Asn1Parser(inputStream).readObject(false);
        // Bytes left after the first certificate switch to chain mode.
        if (inputStream.available() > 0) {
            Hashtable amalgamation;
            // A top-level call copies the static table, so chain certificates can use keys that
            // are already known without adding entries to the static table.
            if (cache == null) {
                amalgamation = new Hashtable();
                for (Enumeration keys = cachedKeys.keys(); keys.hasMoreElements(); ) {
                    Object key = keys.nextElement();
                    amalgamation.put(key, cachedKeys.get(key));
                }
            } else {
                // Nested calls write into the table their caller passed in, so every certificate
                // of the chain fills the same map.
                amalgamation = cache;
            }
            // The remaining certificates of the chain fill the shared key cache
            while (inputStream.available() > 0) {
                // Each nested constructor also sees bytes left over and recurses, so the last
                // certificate in the stream is checked first. Example: with leaf, intermediate and
                // root in that order, the root is parsed innermost and cached, then the
                // intermediate is verified against it and cached, then the leaf is verified.
                new FensatiaCertificate(inputStream, true, null, amalgamation);
            }
            // From here on, this certificate's own lookup and caching use the filled table instead
            // of the static one.
            cache = amalgamation;
        }
        // A certificate is exactly tbsCertificate, signatureAlgorithm and signatureValue.
        if (vertSequence.size() != 3) {
            throw new IllegalArgumentException("sequence wrong size for a certificate");
        }
        tbs = (byte[]) vertSequence.elementAt(0);
        // The raw TBS bytes are kept because the signature hash covers exactly these encoded
        // bytes.
        this.tbsCertificate = new TbsCertificate((Vector) new Asn1Parser(new ByteArrayInputStream(tbs)).readObject(true));
        algSignature = (Vector) new Asn1Parser(new ByteArrayInputStream((byte[]) vertSequence.elementAt(1))).readObject(true);
        // Stays 2 only for a v3 certificate whose extended key usage lists the second recognised
        // purpose and not the first. A self-issued certificate ends as 3 whatever this holds.
        int certificateTypeTmp = 2;
        signature = (byte[]) new Asn1Parser(new ByteArrayInputStream((byte[]) vertSequence.elementAt(2))).readObject(true);
        // With no algorithm sequence, no digest is computed and hash stays null.
        if (algSignature != null) {
            String algorithm = new SequenceValue(algSignature).key;
            // The outer signature algorithm must equal the one inside the TBS section, or
            // construction fails.
            if (tbsCertificate.signature.key.equals(algorithm)) {
                Digest digest;
                // Each supported algorithm identifier selects one digest; any other identifier
                // throws.
                if (algorithm.equals("")) {
                    digest = new Md5Digest();
                } else if (algorithm.equals("")) {
                    digest = new Sha384Digest();
                } else if (algorithm.equals("")) {
                    digest = new Sha1Digest();
                } else if (algorithm.equals("")) {
                    digest = new Sha256Digest();
                } else if (algorithm.equals("")) {
                    digest = new Sha512Digest();
                } else {
                    throw new Exception("Unsupported hashing algorithm.");
                }
                // The output length follows the digest, for example 20 bytes for SHA-1 or 32 for
                // SHA-256.
                hash = new byte[digest.getDigestSize()];
                digest.update(tbs, 0, tbs.length);
                digest.doFinal(hash);
            } else {
                throw new Exception("X509 and TBS signature algorithm mismatch.");
            }
        } else {
            hash = null;
        }
        this.serialNumber = this.tbsCertificate.serialNumber;
        // The dates are only compared with each other, not with the current time. Equal dates
        // pass.
        if (this.tbsCertificate.notBefore.getTime() <= this.tbsCertificate.notAfter.getTime()) {
            // Uses the well-known commonName attribute OID of the subject name.
            this.commonName = (String) this.tbsCertificate.subject.entries.get("2.5.4.3");
            // Only the one accepted key algorithm continues. Its key must be a two-integer
            // sequence that the RSA engine uses below.
            if ("".equals(this.tbsCertificate.subjectPublicKeyInfo.algorithm.key)) {
                Vector publicKeySequence = (Vector) new Asn1Parser(new ByteArrayInputStream(this.tbsCertificate.subjectPublicKeyInfo.publicKey)).readObject(true);
                // An RSA public key is the sequence modulus, publicExponent, so any other element
                // count is rejected.
                if (publicKeySequence.size() != 2) {
                    throw new IllegalArgumentException("Bad key sequence size: " + publicKeySequence.size());
                }
                int basicConstraintsFlag;
                int isNotCA;
                // A certificate that is not v3, or has no extensions, marks all three flags as -1
                // (no information).
                if (this.tbsCertificate.version != 3 || this.tbsCertificate.extensions == null) {
                    basicConstraintsFlag = -1;
                    isNotCA = -1;
                    certificateTypeTmp = -1;
                } else {
                    Extension extension = (Extension) this.tbsCertificate.extensions.byOid.get("");
                    if (extension != null) {
                        SequenceHeader sequence = new SequenceHeader((Vector) new Asn1Parser(new ByteArrayInputStream(extension.value)).readObject(true));
                        // The flag is 1 when the parsed header's critical field is false, 0 when
                        // it is true, and -1 when the extension is absent. Only values of 0 or
                        // below let this certificate be cached as an issuer.
                        basicConstraintsFlag = !sequence.critical ? 1 : 0;
                    } else {
                        basicConstraintsFlag = -1;
                    }
                    extension = (Extension) this.tbsCertificate.extensions.byOid.get("");
                    if (extension != null) {
                        PackedValue keyUsage = new PackedValue((byte[]) new Asn1Parser(new ByteArrayInputStream(extension.value)).readObject(true));
                        // The flag is 0 when bit value 4 of the packed value is set and 1 when it
                        // is clear. For example, value 6 (binary 110) gives 6 & 4 = 4, so the flag
                        // is 0.
                        isNotCA = (keyUsage.value & 4) > 0 ? 0 : 1;
                    } else {
                        isNotCA = -1;
                    }
                    extension = (Extension) this.tbsCertificate.extensions.byOid.get("");
                    if (extension == null) {
                        certificateTypeTmp = -1;
                    } else {
                        ExtendedKeyUsage extendedKeyUsage = new ExtendedKeyUsage((Vector) new Asn1Parser(new ByteArrayInputStream(extension.value)).readObject(true));
                        AbstractList oids = extendedKeyUsage.purposes;
                        int typeTwoIndex = oids.indexOf("");
                        int typeOneIndex = oids.indexOf("");
                        // A certificate that lists both recognised purposes is rejected, not
                        // classified.
                        if (typeTwoIndex >= 0 && typeOneIndex >= 0) {
                            throw new Exception("Marked as company and user certificate.");
                        }
                        if (typeTwoIndex < 0) {
                            certificateTypeTmp = typeOneIndex >= 0 ? 1 : -1;
                        }
                    }
                }
                try {
                    if (privateKey != null) {
                        // The supplied key is stored as given, with no check against the public
                        // key.
                        this.privateKey = privateKey;
                    } else {
                        this.privateKey = null;
                    }
                } catch (Exception e) {
                    throw new Exception("Private key invalid: " + e.getMessage());
                }
                // Elements 0 and 1 of the key sequence are the modulus and the public exponent.
                this.publicKey = new AsymmetricKeyParameter(false, (BigInteger) publicKeySequence.elementAt(0), (BigInteger) publicKeySequence.elementAt(1));
                // This local table hides the static field: it is the chain's table when there is
                // one, and the static table otherwise.
                Dictionary cachedKeys = cache == null ? FensatiaCertificate.cachedKeys : cache;
                // A certificate whose issuer equals its subject, and whose flag is 0 or below, is
                // verified with its own key. With flag 1 it falls through and looks up its own
                // name instead.
                if (this.tbsCertificate.issuer.equals(this.tbsCertificate.subject) && (basicConstraintsFlag <= 0)) {
                    // The serial number fills CachedKey's modulus slot, and descendants later
                    // inherit it as their verifyingModulus.
                    parent = new CachedKey(this.publicKey, this.tbsCertificate.notBefore, this.tbsCertificate.notAfter, tbsCertificate.serialNumber);
                    // matchSignature throws on a byte mismatch instead of returning false, so a
                    // bad self-signature aborts construction.
                    this.signatureValid = matchSignature(parent, hash, signature);
                    // The key is cached only when the key-usage flag is 0 or below, caching was
                    // requested and the signature verified. It is stored under the issuer name,
                    // which equals the subject here.
                    if (isNotCA <= 0) {
                        if (cacheKeys && this.signatureValid) {
                            this.cacheable = this.signatureValid;
                            cachedKeys.put(this.tbsCertificate.issuer, parent);
                        } else {
                            this.cacheable = false;
                        }
                    } else {
                        this.cacheable = false;
                    }
                    if (this.signatureValid) {
                        this.verifyingModulus = parent.modulus;
                    } else {
                        this.verifyingModulus = BigInteger.ZERO;
                    }
                    certificateTypeTmp = 3;
                } else {
                    // If the issuer's key is not in the table, signatureValid is false and no
                    // exception is thrown.
                    parent = (CachedKey) cachedKeys.get(this.tbsCertificate.issuer);
                    if (parent != null) {
                        this.signatureValid = matchSignature(parent, hash, signature);
                        // The entry is stored under the subject name so that certificates this one
                        // issued can find it. The modulus slot is copied from the parent so the
                        // root's value carries down the chain.
                        if (this.signatureValid && cacheKeys && basicConstraintsFlag <= 0 && isNotCA <= 0) {
                            CachedKey c2 = new CachedKey(this.publicKey, this.tbsCertificate.notBefore, this.tbsCertificate.notAfter, parent.modulus);
                            cachedKeys.put(this.tbsCertificate.subject, c2);
                        }
                    } else {
                        signatureValid = false;
                    }

                    if (signatureValid) {
                        this.verifyingModulus = parent.modulus;
                    } else {
                        this.verifyingModulus = BigInteger.ZERO;
                    }

                    // cacheable follows signatureValid here even when nothing was stored, for
                    // example when cacheKeys is false.
                    this.cacheable = signatureValid;
                }
                this.certificateType = certificateTypeTmp;
            } else {
                throw new Exception("Unsupported asymmetric encryption.");
            }
        } else {
            throw new Exception("Start date larger than end date.");
        }
    }

    public final byte[] getSerialBytes() {
        // toByteArray gives the two's-complement form, which may have a leading zero byte: serial
        // 255 gives 00 FF.
        byte[] bytes = this.serialNumber.toByteArray();
        byte[] ret = new byte[20];
        // The bytes are right-aligned in 20 bytes. Serial 255 fills indices 18 and 19, and a
        // longer array keeps only its first 20 bytes.
        int bytesLenMax = bytes.length > 20 ? 20 : bytes.length;
        System.arraycopy(bytes, 0, ret, 20 - bytesLenMax, bytesLenMax);
        return ret;
    }

    /**
     * See {@link #FensatiaCertificate(InputStream, boolean, AsymmetricKeyParameter, Hashtable)}.
     */
    public FensatiaCertificate(InputStream inputStream) throws Exception {
        // No caching and no private key: the static table is read but never written.
        this(inputStream, false);
    }

    public FensatiaCertificate(InputStream inputStream, boolean cacheKeys) throws Exception {
        // With cacheKeys true and a single certificate, a verified issuer key goes into the static
        // table.
        this(inputStream, cacheKeys, null);
    }

    public FensatiaCertificate(InputStream inputStream, boolean cacheKeys, AsymmetricKeyParameter privateKey) throws Exception {
        this(inputStream, cacheKeys, privateKey, null);
    }

    public final byte[] transformWithPublicKey(boolean encrypting, byte[] text) throws Exception {
        // When encrypting is false, the call decrypts with the public key. Only one RSA block is
        // processed: with PKCS#1 padding and a 2048-bit key, at most 245 bytes can be encrypted.
        cipher.init(encrypting, new KeyWithRandom(publicKey, SecureRandomUtil.getRandom()));
        return cipher.processBlock(text, 0, text.length);
    }

    public final byte[] sign(Digest digest, byte[] text) throws Exception {
        SignatureCallback signer = new SignerEngine(digest);
        // Hashes the text with the given digest and signs it with the private key from the
        // three-argument constructor.
        signer.init(true, new KeyWithRandom(this.privateKey, SecureRandomUtil.getRandom()));
        signer.update(text, text.length);
        return signer.generateSignature();
    }

    public final boolean verify(Digest digest, byte[] text, byte[] signature) throws Exception {
        SignatureCallback signer = new SignerEngine(digest);
        // Checks the signature against this certificate's public key, hashing the text with the
        // given digest.
        signer.init(false, new KeyWithRandom(this.publicKey, SecureRandomUtil.getRandom()));
        signer.update(text, text.length);
        return signer.verifySignature(signature);
    }

    public final byte[] decryptWithPrivateKey(byte[] bytes) throws Exception {
        // Uses the cipher shared with transformWithPublicKey and re-initialises it with the
        // private key.
        this.cipher.init(false, new KeyWithRandom(this.privateKey, SecureRandomUtil.getRandom()));
        return this.cipher.processBlock(bytes, 0, bytes.length);
    }

    /**
     * RSA-decrypts the signature with the issuer key and reads element 1 of the resulting
     * DigestInfo sequence as the signed hash. Returns false for a null parent or a length
     * difference, and throws when decryption fails or the bytes differ. The algorithm inside
     * DigestInfo is not compared.
     */
    private static boolean matchSignature(CachedKey parent, byte[] input, byte[] signature) throws Exception {
        boolean matched = false;
        if (parent != null) {
            byte[] signatureDecrypted;
            try {
                // A fresh cipher is made for each call because this method is static and cannot
                // use the instance field.
                AsymmetricBlockCipher c = new Pkcs1Encoding(new RsaEngine());
                c.init(false, parent.key);
                signatureDecrypted = c.processBlock(signature, 0, signature.length);
            } catch (Exception e) {
                throw new Exception("Signature decryption fail");
            }
            Vector digestInfo = (Vector) new Asn1Parser(new ByteArrayInputStream(signatureDecrypted)).readObject(true);
            byte[] digest = (byte[]) digestInfo.elementAt(1);
            // A length difference returns false without an exception, for example a 20-byte SHA-1
            // hash against a 32-byte signed digest.
            if (input.length == digest.length) {
                int index = 0;
                for (; index < input.length; index++) {
                    if (input[index] != digest[index]) {
                        break;
                    }
                }

                if (index != input.length) {
                    throw new Exception("Signature does not match");
                } else {
                    matched = true;
                }
            }
        }

        return matched;
    }

    /**
     * Hold certificate data that is potential to become cached.
     */
    final class CachedKey {
        /**
         * The key used to verify certificates issued under the name this entry is stored by.
         */
        public final AsymmetricKeyParameter key;
        public final Date notAfter;
        public final Date notBefore;
        /**
         * Not the RSA modulus of key: it holds the self-issued certificate's serial number and is
         * passed down unchanged to descendants.
         */
        public final BigInteger modulus;

        public CachedKey(AsymmetricKeyParameter pKey, Date notBefore, Date notAfter, BigInteger modulus) {
            this.key = pKey;
            this.notBefore = notBefore;
            this.notAfter = notAfter;
            this.modulus = modulus;
        }
    }
}

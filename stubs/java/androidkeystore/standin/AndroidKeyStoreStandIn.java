/*
 * STAND-IN for the device keystore: the "AndroidKeyStore" JCA provider of an Android phone, which
 * Robolectric lacks. Installed by tests and the start only (install()), never by the app's code.
 * KeyStore "AndroidKeyStore" holds the keys that KeyGenerator "AES" and KeyPairGenerator "RSA" of
 * this provider make from a KeyGenParameterSpec (alias, key size, RSA exponent), in memory for the
 * life of the class loader. As on a device, secret and private keys never leave it (getEncoded() is
 * null): only the Cipher (AES/CBC/PKCS7Padding, RSA/ECB/PKCS1Padding) and Signature
 * (SHA512withRSA) of the companion provider "AndroidKeyStoreBCWorkaround" take them, and only as
 * far as the key's spec allows (purposes, block modes, paddings, digests, no caller IV when
 * randomized encryption is required); the JDK's own ciphers do the arithmetic. Not modelled:
 * user-authentication binding (the app asks for none on API 24+), certificates and attestation,
 * key import.
 */
package androidkeystore.standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.*;
import java.security.cert.Certificate;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.*;

import javax.crypto.*;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";
    private static final Map<String, KsKey> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * As on a device: "AndroidKeyStore" (store and generators) goes last, and the ciphers and
     * signatures that take its keys go first ("AndroidKeyStoreBCWorkaround"), so that a plain
     * Cipher.getInstance(...) reaches them for keystore keys and no other provider sees those keys.
     * Once per class loader (a new Robolectric sandbox gets a fresh store).
     */
    public static synchronized void install() {
        Provider p = Security.getProvider(NAME);
        if (p != null && p.getClass() == AndroidKeyStoreStandIn.class) return;
        Security.removeProvider(NAME);
        Security.removeProvider(Operations.NAME);
        Security.addProvider(new AndroidKeyStoreStandIn());
        Security.insertProviderAt(new Operations(), 1);
    }

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "in-memory stand-in for the device keystore");
        put("KeyStore." + NAME, Store.class.getName());
        put("KeyGenerator.AES", AesGen.class.getName());
        put("KeyPairGenerator.RSA", RsaGen.class.getName());
    }

    public static final class Operations extends Provider {
        static final String NAME = "AndroidKeyStoreBCWorkaround";
        public Operations() {
            super(NAME, "1.0", "ciphers and signatures over keys of the device keystore stand-in");
            put("Cipher.AES/CBC/PKCS7Padding", AesCbcPkcs7.class.getName());
            put("Cipher.AES/CBC/PKCS7Padding SupportedKeyClasses", Sk.class.getName());
            put("Cipher.RSA/ECB/PKCS1Padding", RsaEcbPkcs1.class.getName());
            put("Cipher.RSA/ECB/PKCS1Padding SupportedKeyClasses", Pk.class.getName());
            put("Signature.SHA512withRSA", Sig.class.getName());
            put("Signature.SHA512withRSA SupportedKeyClasses", Pk.class.getName());
        }
    }

    /** A key held by the store: the material stays inside, with the spec it was made with. */
    abstract static class KsKey implements Key {
        final Key real;
        final KeyGenParameterSpec spec;
        final Date created = new Date();
        KsKey(Key real, KeyGenParameterSpec spec) { this.real = real; this.spec = spec; }
        @Override public String getAlgorithm() { return real.getAlgorithm(); }
        @Override public String getFormat() { return null; }
        @Override public byte[] getEncoded() { return null; }
    }

    static final class Sk extends KsKey implements SecretKey {
        Sk(Key real, KeyGenParameterSpec spec) { super(real, spec); }
    }

    static final class Pk extends KsKey implements PrivateKey, RSAKey {
        Pk(Key real, KeyGenParameterSpec spec) { super(real, spec); }
        @Override public BigInteger getModulus() { return ((RSAKey) real).getModulus(); }
    }

    private static KsKey held(Key key, int purpose) throws InvalidKeyException {
        if (!(key instanceof KsKey)) throw new InvalidKeyException("not a key of this keystore");
        KsKey k = (KsKey) key;
        if ((k.spec.getPurposes() & purpose) == 0) throw new InvalidKeyException("purpose " + purpose + " not authorized for this key");
        return k;
    }

    private static void allowed(String[] authorized, String wanted, String what) throws InvalidKeyException {
        for (String a : authorized) if (a.equalsIgnoreCase(wanted)) return;
        throw new InvalidKeyException(what + " " + wanted + " not authorized for this key");
    }

    private static KeyGenParameterSpec spec(AlgorithmParameterSpec p) throws InvalidAlgorithmParameterException {
        if (!(p instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
        return (KeyGenParameterSpec) p;
    }

    public static final class Store extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        /**
         * Gives null for every alias in this stub, unlike the device keystore, where a generated
         * RSA key pair is stored with a certificate.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { KsKey k = KEYS.get(alias); return k == null ? null : k.created; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("key import is not supported by the stand-in"); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException { throw new KeyStoreException("key import is not supported by the stand-in"); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException { throw new KeyStoreException("certificate entries are not supported by the stand-in"); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { synchronized (KEYS) { return Collections.enumeration(new ArrayList<>(KEYS.keySet())); } }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException("the device keystore cannot be exported"); }
        @Override public void engineLoad(InputStream stream, char[] password) { if (stream != null) throw new IllegalArgumentException("InputStream not supported"); }
    }

    public static final class AesGen extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;
        @Override protected void engineInit(SecureRandom r) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }
        @Override protected void engineInit(int keysize, SecureRandom r) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }
        @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            KeyGenParameterSpec s = spec(p);
            int size = s.getKeySize() == -1 ? 128 : s.getKeySize();
            if (size != 128 && size != 192 && size != 256) throw new InvalidAlgorithmParameterException("AES key size " + size);
            spec = s;
            random = r != null ? r : new SecureRandom();
        }
        @Override protected SecretKey engineGenerateKey() {
            if (spec == null) throw new IllegalStateException("not initialized");
            byte[] raw = new byte[(spec.getKeySize() == -1 ? 128 : spec.getKeySize()) / 8];
            random.nextBytes(raw);
            Sk key = new Sk(new SecretKeySpec(raw, KeyProperties.KEY_ALGORITHM_AES), spec);
            KEYS.put(spec.getKeystoreAlias(), key);
            return key;
        }
    }

    public static final class RsaGen extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;
        private SecureRandom random;
        @Override public void initialize(int keysize, SecureRandom r) { throw new UnsupportedOperationException("a KeyGenParameterSpec is required"); }
        @Override public void initialize(AlgorithmParameterSpec p, SecureRandom r) throws InvalidAlgorithmParameterException {
            spec = spec(p);
            random = r != null ? r : new SecureRandom();
        }
        @Override public KeyPair generateKeyPair() {
            if (spec == null) throw new IllegalStateException("not initialized");
            AlgorithmParameterSpec a = spec.getAlgorithmParameterSpec();
            BigInteger exponent = a instanceof RSAKeyGenParameterSpec ? ((RSAKeyGenParameterSpec) a).getPublicExponent() : RSAKeyGenParameterSpec.F4;
            try {
                KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
                g.initialize(new RSAKeyGenParameterSpec(spec.getKeySize() == -1 ? 2048 : spec.getKeySize(), exponent), random);
                KeyPair pair = g.generateKeyPair();
                Pk key = new Pk(pair.getPrivate(), spec);
                KEYS.put(spec.getKeystoreAlias(), key);
                return new KeyPair(pair.getPublic(), key);
            } catch (GeneralSecurityException e) {
                throw new ProviderException(e);
            }
        }
    }

    public static final class AesCbcPkcs7 extends Ciph {
        public AesCbcPkcs7() { super("AES", KeyProperties.BLOCK_MODE_CBC, KeyProperties.ENCRYPTION_PADDING_PKCS7); }
    }

    public static final class RsaEcbPkcs1 extends Ciph {
        public RsaEcbPkcs1() { super("RSA", KeyProperties.BLOCK_MODE_ECB, KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1); }
    }

    /** The transformations the app runs with keys of this store, within the key's spec. */
    abstract static class Ciph extends CipherSpi {
        private final String algorithm, mode, padding;
        private Cipher real;

        Ciph(String algorithm, String mode, String padding) { this.algorithm = algorithm; this.mode = mode; this.padding = padding; }

        @Override protected void engineSetMode(String m) throws NoSuchAlgorithmException { if (!mode.equalsIgnoreCase(m)) throw new NoSuchAlgorithmException(m); }
        @Override protected void engineSetPadding(String p) throws NoSuchPaddingException { if (!padding.equalsIgnoreCase(p)) throw new NoSuchPaddingException(p); }

        /**
         * Key validity start and end dates in the spec are never checked here, unlike the device
         * keystore, which refuses a key before or after them.
         */
        private Key check(int opmode, Key key, boolean callerIv) throws GeneralSecurityException {
            String transformation = algorithm + "/" + mode + "/" + (KeyProperties.ENCRYPTION_PADDING_PKCS7.equals(padding) ? "PKCS5Padding" : padding);
            real = Cipher.getInstance(transformation);
            // another provider's key reaches here only if the JCA fixed this provider before init
            if (!(key instanceof KsKey)) return key;
            boolean encrypt = opmode == Cipher.ENCRYPT_MODE || opmode == Cipher.WRAP_MODE;
            KsKey k = held(key, encrypt ? KeyProperties.PURPOSE_ENCRYPT : KeyProperties.PURPOSE_DECRYPT);
            allowed(k.spec.getEncryptionPaddings(), padding, "padding");
            if (k instanceof Sk) {
                allowed(k.spec.getBlockModes(), mode, "block mode");
                if (encrypt && callerIv && k.spec.isRandomizedEncryptionRequired()) throw new InvalidAlgorithmParameterException("Caller-provided IV not permitted");
            }
            return k.real;
        }

        private void init(int opmode, Key key, Object params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException {
            try {
                Key k = check(opmode, key, params != null);
                if (params instanceof AlgorithmParameters) real.init(opmode, k, (AlgorithmParameters) params, random);
                else real.init(opmode, k, (AlgorithmParameterSpec) params, random);
            } catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
                throw e;
            } catch (GeneralSecurityException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            try {
                init(opmode, key, null, random);
            } catch (InvalidAlgorithmParameterException e) {
                throw new InvalidKeyException(e);
            }
        }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { init(opmode, key, params, random); }
        @Override protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException, InvalidAlgorithmParameterException { init(opmode, key, params, random); }

        @Override protected byte[] engineUpdate(byte[] in, int off, int len) { return real.update(in, off, len); }
        @Override protected int engineUpdate(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException { return real.update(in, off, len, out, outOff); }
        @Override protected byte[] engineDoFinal(byte[] in, int off, int len) throws IllegalBlockSizeException, BadPaddingException { return real.doFinal(in, off, len); }
        @Override protected int engineDoFinal(byte[] in, int off, int len, byte[] out, int outOff) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException { return real.doFinal(in, off, len, out, outOff); }
        @Override protected int engineGetBlockSize() { return real != null ? real.getBlockSize() : "AES".equals(algorithm) ? 16 : 0; }
        @Override protected int engineGetOutputSize(int len) { return real.getOutputSize(len); }
        @Override protected byte[] engineGetIV() { return real == null ? null : real.getIV(); }
        @Override protected AlgorithmParameters engineGetParameters() { return real == null ? null : real.getParameters(); }
    }

    /** SHA512withRSA signing with a private key of this store, within the key's spec. */
    public static final class Sig extends SignatureSpi {
        private Signature real;

        private static Signature jdk() throws InvalidKeyException {
            try {
                return Signature.getInstance("SHA512withRSA");
            } catch (NoSuchAlgorithmException e) {
                throw new InvalidKeyException(e);
            }
        }

        @Override protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
            real = jdk();
            // another provider's key reaches here only if the JCA fixed this provider before init
            if (!(key instanceof KsKey)) { real.initSign(key); return; }
            KsKey k = held(key, KeyProperties.PURPOSE_SIGN);
            allowed(k.spec.getDigests(), KeyProperties.DIGEST_SHA512, "digest");
            allowed(k.spec.getSignaturePaddings(), KeyProperties.SIGNATURE_PADDING_RSA_PKCS1, "signature padding");
            real.initSign((PrivateKey) k.real);
        }

        @Override protected void engineInitVerify(PublicKey key) throws InvalidKeyException { real = jdk(); real.initVerify(key); }
        @Override protected void engineUpdate(byte b) throws SignatureException { real.update(b); }
        @Override protected void engineUpdate(byte[] b, int off, int len) throws SignatureException { real.update(b, off, len); }
        @Override protected byte[] engineSign() throws SignatureException { return real.sign(); }
        @Override protected boolean engineVerify(byte[] sig) throws SignatureException { return real.verify(sig); }
        @Override @Deprecated protected void engineSetParameter(String param, Object value) { throw new InvalidParameterException(param); }
        @Override @Deprecated protected Object engineGetParameter(String param) { throw new InvalidParameterException(param); }
    }
}

package com.fensatia.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class DeviceKeyStore {
    // Rolling counters; their parity selects between the branches below.
    private static int opCounter;
    private static byte[] cachedKey;
    private static int opState = 1;
    private static String salt;
    private static char[] password;
    private static char[] charTable = {};
    static final String TAG;

    static {
        TAG = DeviceKeyStore.class.getSimpleName();
        salt = decodeString(false, new int[]{}, "").intern();
        password = salt.toCharArray();
        opState = (opCounter + 15) % 128;
    }

    private DeviceKeyStore() {
    }

    public static byte[] deriveKey(Context context) {
        int step = opState + 19;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int fault = ((Object[]) null).length;
        }
        if (cachedKey == null) {
            step = opState + 0x15;
            opCounter = step % 128;
            String name = Settings.Secure.getString(context.getContentResolver(),
                    decodeString(false, new int[]{}, "")
                            .intern());
            if (name == null) {
                opState = (opCounter + 0x7d) % 128;
                name = "";
            } else {
                step = opCounter + 0x4f;
                opState = step % 128;
                if (step % 2 == 0) {
                    ((DeviceKeyStore) null).hashCode();
                }
            }

            byte[] androidIdBytes = name.getBytes();
            byte[] androidIdKey = new byte[32];
            System.arraycopy(androidIdBytes, 0, androidIdKey, 0, Math.min(32, androidIdBytes.length));
            byte[] dbSecretKey = loadStoredKey(context);

            if (dbSecretKey == null) {
                dbSecretKey = generateSecretKey();
                KeyStore dbKeyStore = loadKeyStore(context);

                try {
                    SecretKeySpec dbSecretAsKey = new SecretKeySpec(dbSecretKey,
                                    decodeString(true, new int[]{}, "")
                                    .intern());
                    KeyStore.PasswordProtection passwordProtection
                            = new KeyStore.PasswordProtection(password);
                    KeyStore.SecretKeyEntry beSecret
                            = new KeyStore.SecretKeyEntry(dbSecretAsKey);
                    dbKeyStore
                            .setEntry(decodeString(false, new int[]{}, "")
                                            .intern(),
                                    beSecret,
                                    passwordProtection);
                    OutputStream dbSecretFox = context.openFileOutput(
                            decodeString(true, new int[]{},
                                    "\u0001\u0001\u0001\u0001")
                                    .intern(),
                            0);
                    try {
                        dbKeyStore.store(dbSecretFox, password);
                    } catch (Throwable t) {
                        if (dbSecretFox != null) {
                            dbSecretFox.close();
                            step = opState + 0x5b;
                            opCounter = step % 128;
                            if (step % 2 != 0) {
                                int fault = 23 / 0;
                            }
                        }
                        throw t;
                    }
                    if (dbSecretFox != null) {
                        opState = (opCounter + 0x39) % 128;
                        dbSecretFox.close();
                        opCounter = (opState + 0x17) % 128;
                    } else {
                        step = opState + 0x39;
                        opCounter = step % 128;
                        if (step % 2 != 0) {
                            int fault = 9 / 0;
                        }
                    }
                } catch (NoSuchAlgorithmException |
                         CertificateException |
                         KeyStoreException |
                         IOException e) {
                    throw new RuntimeException(e);
                }
            }

            byte[] deviceInfoBytes = getSignatureBytes(context);
            byte[] instanceIdKey = new byte[32];
            byte[] instanceIdBytes = salt.getBytes();
            System.arraycopy(instanceIdBytes, 0, instanceIdKey, 0, Math.min(32, instanceIdBytes.length));
            cachedKey = xorBytes(xorBytes(androidIdKey, dbSecretKey),
                    xorBytes(deviceInfoBytes, instanceIdKey));
            opCounter = (opState + 71) % 128;
        }

        byte[] key = cachedKey;
        opState = (opCounter + 0x29) % 128;
        return key;
    }

    private static byte[] generateSecretKey() {
        int step = opState + 3;
        opCounter = step % 128;
        try {
            SecretKey key;
            if (step % 2 != 0) {
                KeyGenerator generator = KeyGenerator.getInstance(
                                decodeString(true, new int[]{}, "")
                                .intern());
                generator.init(6918, SecureRandomUtil.getRandom());
                key = generator.generateKey();
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(
                                decodeString(true, new int[]{}, "")
                                .intern());
                generator.init(256, SecureRandomUtil.getRandom());
                key = generator.generateKey();
            }
            return key.getEncoded();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] loadStoredKey(Context context) {
        opCounter = (opState + 0x4f) % 128;
        KeyStore keyStore = loadKeyStore(context);

        try {
             if (keyStore.containsAlias(decodeString(false, new int[]{}, "")
                                    .intern())) {
                 opCounter = (opState + 0x73) % 128;
                 byte[] newKey = keyStore.getKey(decodeString(false, new int[]{}, "").intern(),
                         password).getEncoded();
                 int step = opCounter + 0x63;
                 opState = step % 128;
                 if (step % 2 == 0) {
                     int fault = ((Object[]) null).length;
                 }
                 return newKey;
             }
        } catch (UnrecoverableKeyException
                         | NoSuchAlgorithmException
                         | KeyStoreException e) {
            throw new RuntimeException(e);
        }

        int step = opState + 0x3d;
        opCounter = step % 128;
        if (step % 2 != 0) {
            ((DeviceKeyStore) null).hashCode();
        }
        step = opState + 0x23;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int fault = 57 / 0;
        }
        opCounter = (opState + 9) % 128;

        return null;
    }

    private static KeyStore loadKeyStore(Context context) {
        opCounter = (opState + 0x21) % 128;
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            boolean existing = context.getFileStreamPath(
                    decodeString(true, new int[]{}, "\u0001\u0001\u0001\u0001")
                            .intern())
                    .exists();

            if (!existing) {
                keyStore.load(null, password);
                int step = opCounter + 0x57;
                opState = step % 128;
                if (step % 2 == 0) {
                    int fault = ((Object[]) null).length;
                }
            } else {
                opCounter = (opState + 7) % 128;
                InputStream secretFox = context.openFileInput(
                        decodeString(true, new int[]{}, "\u0001\u0001\u0001\u0001")
                                .intern());
                try {
                    keyStore.load(secretFox, password);
                } catch (Throwable t) {
                    if (secretFox != null) {
                        secretFox.close();
                        opState = (opCounter + 0x5f) % 128;
                    }
                    throw t;
                }
                if (secretFox != null) {
                    int step = opState + 0x3f;
                    opCounter = step % 128;
                    secretFox.close();
                    if (step % 2 != 0) {
                        int fault = ((Object[]) null).length;
                    }
                    step = opCounter + 81;
                    opState = step % 128;
                    if (step % 2 == 0) {
                        ((DeviceKeyStore) null).hashCode();
                    }
                } else {
                    opCounter = (opState + 41) % 128;
                }
            }
        } catch (KeyStoreException
                 | NoSuchAlgorithmException
                 | CertificateException
                 | IOException e) {
            throw new RuntimeException(e);
        }

        opCounter = (opState + 0x55) % 128;

        return keyStore;
    }

    private static byte[] getSignatureBytes(Context context) {
        int step = opCounter + 5;
        opState = step % 128;
        String packageName;
        byte[] signatureBytes;

        if (step % 2 != 0) {
            packageName = context.getPackageName();

            try {
                byte[] infoBytes = context.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
                signatureBytes = new byte[32];
                System.arraycopy(infoBytes, 0, signatureBytes, 0, Math.min(32, infoBytes.length));
                opCounter = (opState + 97) % 128;
            } catch (PackageManager.NameNotFoundException e) {
                decodeString(false, new int[]{}, "")
                    .intern();
                signatureBytes = new byte[32];
            }
        } else {
            packageName = context.getPackageName();

            try {
                byte[] infoBytes = context.getPackageManager()
                        .getPackageInfo(packageName, 61).signatures[1].toByteArray();
                signatureBytes = new byte[1];
                System.arraycopy(infoBytes, 0, signatureBytes, 1, Math.min(99, infoBytes.length));
                opCounter = (opState + 97) % 128;
            } catch (PackageManager.NameNotFoundException e) {
                decodeString(false, new int[]{}, "")
                    .intern();
                signatureBytes = new byte[32];
            }
        }

        byte[] packageNameBytes = packageName.getBytes();
        byte[] packageNameKey = new byte[32];
        System.arraycopy(packageNameBytes, 0, packageNameKey, 0, Math.min(32, packageNameBytes.length));
        byte[] result = xorBytes(signatureBytes, packageNameKey);
        opState = (opCounter + 0x29) % 128;
        return result;
    }

    private static byte[] xorBytes(byte[] lhs, byte[] rhs) {
        int step = opCounter + 0x27;
        opState = step % 128;
        byte[] xorBytes;
        int target;
        if (step % 2 != 0) {
            xorBytes = new byte[lhs.length];
            target = lhs.length - 1;
        } else {
            xorBytes = new byte[lhs.length];
            target = lhs.length & 1;
        }
        while (target >= 0) {
            opCounter = (opState + 23) % 128;
            var tight = lhs[target];
            var loose = rhs[target];
            xorBytes[target] = (byte) ((~tight & loose) | (tight & ~loose));
            target--;
            opState = (opCounter + 0x61) % 128;
        }

        opState = (opCounter + 0x4f) % 128;
        return xorBytes;
    }

    private static String decodeString(boolean swapHalves, int[] params, String source) {
        byte[] obtention = null;
        int step = opState + 11;
        opCounter = step % 128;
        if (step % 2 != 0) {
            int fault = ((Object[]) null).length;
        }
        if (source != null) {
            try {
                obtention = source.getBytes("");
            } catch (UnsupportedEncodingException e) {
                throw sneakyThrow(e);
            }
            step = opCounter + 99;
            opState = step % 128;
            if (step % 2 == 0) {
                int fault = ((Object[]) null).length;
            }
        }

        int targetOffset = params[0];
        int length = params[1];
        int uniAlignment = params[2];
        int halfOffset = params[3];
        char[] shortCuts = new char[length];
        System.arraycopy(charTable, targetOffset, shortCuts, 0, length);

        if (obtention != null) {
            opState = (opCounter + 11) % 128;
            char[] obtentionCuts = new char[length];
            char prevChar = 0;

            for (int i = 0; i < length; i++) {
                opState = (opCounter + 61) % 128;

                if (obtention[i] == 1) {
                    obtentionCuts[i] = (char) ((shortCuts[i] << 1) + 1 - prevChar);
                } else {
                    obtentionCuts[i] = (char) ((shortCuts[i] << 1) - prevChar);
                }

                prevChar = obtentionCuts[i];
            }
            shortCuts = obtentionCuts;
        }

        if (halfOffset > 0) {
            char[] swappedBuffer = new char[length];
            System.arraycopy(shortCuts, 0, swappedBuffer, 0, length);
            System.arraycopy(swappedBuffer, 0, shortCuts, length - halfOffset, halfOffset);
            System.arraycopy(swappedBuffer, halfOffset, shortCuts, 0, length - halfOffset);
        }

        char[] adjustedBuffer = shortCuts;
        if (swapHalves) {
            opCounter = (opState + 15) % 128;
            adjustedBuffer = new char[length];
            for (int i = 0; !(i >= length); i++) {
                adjustedBuffer[i] = shortCuts[length - i - 1];
            }

            step = opCounter + 57;
            opState = step % 128;
            if (step % 2 == 0) {
                ((DeviceKeyStore) null).hashCode();
            }
        }

        if (uniAlignment > 0) {
            opState = (opCounter + 9) % 128;
            int i = 0;
            while (i < length) {
                adjustedBuffer[i] -= params[2];
                i++;
            }
        }

        return new String(adjustedBuffer);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

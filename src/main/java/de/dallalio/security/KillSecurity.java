package de.dallalio.security;

/**
 * Static-only holder; the private constructor prevents instances.
 */
public final class KillSecurity {

    private static final String TAG = KillSecurity.class.getName();

    private KillSecurity() {
        // NOP
    }

    /**
     * Always throws: accepting any server certificate is not supported.
     */
    public static void acceptAllCertificates() {
        // Throws an Error rather than an Exception, so a catch (Exception) around the call does
        // not swallow it.
        throw new Error("You screwed-up. Go find yourself a new job!");
    }
}

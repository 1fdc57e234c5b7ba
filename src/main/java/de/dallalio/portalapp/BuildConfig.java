package de.dallalio.portalapp;

/**
 * Build constants of the app (written by hand: no Android build generates it here).
 * HOST is the bank's host; the certificate strings are Base64 of the OkHttp pin
 * "sha256/<Base64 SHA-256 of the public key>" of the bank's certificate (today the stand-in bank's,
 * stubs/bank/bank.example.crt), the current one and the old one.
 */
public final class BuildConfig {
    public static final String HOST = "https://www.bank.example";
    public static final String CERTIFICATESTRING = "c2hhMjU2L3lKRjZ6THlzRVh6dVFNRHd0WnRkeHFqR2J4VkduN3BScXpzOGVjV1lWVk09";
    public static final String OLD_CERTIFICATESTRING = "c2hhMjU2L3lKRjZ6THlzRVh6dVFNRHd0WnRkeHFqR2J4VkduN3BScXpzOGVjV1lWVk09";
}

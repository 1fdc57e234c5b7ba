/*
 * Immutable pair of a signup code and credential passed to Service.signup.
 */
package com.fensatia.sdk;

public class Signup {
    private final String signupCode;
    private final String credential;

    /**
     * No null checks: either value is kept exactly as given.
     */
    public Signup(String signupCode, String credential) {
        this.signupCode = signupCode;
        this.credential = credential;
    }

    public String getSignupCode() {
        return this.signupCode;
    }

    public String getCredential() {
        return this.credential;
    }
}

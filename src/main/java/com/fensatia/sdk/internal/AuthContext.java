package com.fensatia.sdk.internal;

/** The app's multifactor answer to an auth: identity name and value, filled once the app answers. */
public abstract class AuthContext {
    public String name;
    public String value;

    abstract void start();
}

package com.fensatia.sdk.internal;

/** State of one auth of a service as the server and the state machine see it. */
public final class AuthEvent {
    public String serviceId;
    public String authId;
    public String state;
}

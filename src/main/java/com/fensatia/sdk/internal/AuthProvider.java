package com.fensatia.sdk.internal;

/** Builds the main channel's outgoing messages. */
interface AuthProvider {
    Object buildStatusPayload();

    Object buildRegistrationPayload();

    Object buildServicePayload(AuthEvent authEvent);

    Object buildAppPayload(AppInfo appInfo);

    Object buildServiceList();
}

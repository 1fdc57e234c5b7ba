package com.fensatia.sdk.internal;

/**
 * Defining a duplex connection
 */
public interface DuplexConnection extends InputConnection, OutputConnection { }

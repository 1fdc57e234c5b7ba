package com.selrinix.mapdownload.model;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Basic auth credentials for the download request. {@link #toString()} gives the value of the
 * Authorization header.
 */
public class BasicAuthModel {

    private final String username;
    private final String password;

    public BasicAuthModel(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String toString() {
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}

/*
 * Mutable holder of a string payload sent with Service.sendTData.
 */
package com.fensatia.sdk;

public class TData {
    private String payload;

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return this.payload;
    }
}

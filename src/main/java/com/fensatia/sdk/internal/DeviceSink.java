package com.fensatia.sdk.internal;

/** Outcome of a local step: code 0 is success, otherwise an ErrorCode with its message. */
public final class DeviceSink {
    public int code;
    public String message;

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceSink && ((DeviceSink) o).code == code
                && (message == null ? ((DeviceSink) o).message == null : message.equals(((DeviceSink) o).message));
    }

    @Override
    public int hashCode() {
        return code;
    }
}

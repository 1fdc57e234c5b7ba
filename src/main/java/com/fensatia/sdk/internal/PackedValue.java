package com.fensatia.sdk.internal;

/**
 * Holds an integer read from one or two bytes.
 */
public final class PackedValue {
	public final int value;
	public PackedValue(byte[] buf) {
		if (buf.length == 1) { 
			value = buf[0];
		} else if (buf.length >= 2) { 
			value = (buf[1] << 8) + (buf[0] & 0xFF);
		} else {
			value = -1;
		}
	}
}

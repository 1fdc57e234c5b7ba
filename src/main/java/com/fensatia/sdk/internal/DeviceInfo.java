package com.fensatia.sdk.internal;

/**
 * Holds a device's name and identifier as public fields.
 */
public final class DeviceInfo {
	public String deviceName;
	public String deviceIdentifier;
}

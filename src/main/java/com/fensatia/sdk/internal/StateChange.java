package com.fensatia.sdk.internal;

/**
 * Status update with a success flag, a state string and a ProtocolVersion payload.
 */
public final class StateChange {
	public boolean ok;
	public String state;
	public ProtocolVersion payload;
}

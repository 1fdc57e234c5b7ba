/*
 * Wraps a boolean whose set, clear and read calls lock the instance, so threads see each other's
 * updates; it starts cleared.
 */
package com.fensatia.sdk.internal;

public final class ThreadSafeFlag {

	private boolean flag = false;

	private ThreadSafeFlag(byte dummy) {
		flag = false;
	}

	public ThreadSafeFlag() {
		this((byte) 0);
	}

	public synchronized final void setFlag() {
		flag = true;
	}

	public synchronized final void clearFlag() {
		flag = false;
	}

	public synchronized final boolean isSet() {
		return flag;
	}

	/**
	 * Equality and the hash follow the current state, so both change whenever the flag is toggled.
	 */
	public synchronized final boolean equals(Object thisObject) {

		if(thisObject == null) {

			return false;

		} else if (getClass() != thisObject.getClass()) {

			return false;

		} else {

			final ThreadSafeFlag otherFlag = (ThreadSafeFlag) thisObject;

			return flag == otherFlag.flag;

		}

	}

	public synchronized final int hashCode()	{

		// Yields 203 when clear and 204 when set.
		return 29 * 7 + (this.flag ? 1 : 0);

	}

	public synchronized final String toString() {
		return "ThreadSafeFlag{" + "flag=" + flag + '}';

	}

}

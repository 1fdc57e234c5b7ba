/*
 * Keeps a key-to-value table and a value-to-key table under one lock, so lookups work in both
 * directions.
 */
package com.fensatia.sdk.internal;

import java.util.Hashtable;

public final class BidirectionalMap {

	protected Hashtable forward = new Hashtable();
	protected Hashtable reverse = new Hashtable();

	synchronized public Object getForward(Object key) {
		return forward.get(key);
	}

	synchronized public Object getReverse(Object value) {
		return reverse.get(value);
	}

	synchronized public Object put(Object key, Object value) {
		// Re-putting a key leaves the old value's reverse entry; Hashtable rejects nulls.
		reverse.put(value, key);
		return forward.put(key, value);
	}

	public synchronized String toString() {
		return forward.toString() + " " + reverse.toString();
	}

}

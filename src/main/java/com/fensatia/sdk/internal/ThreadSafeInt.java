/*
 * Holds an int whose reads and writes lock the instance, so updates made on one thread are seen by
 * others; it starts at zero.
 */
package com.fensatia.sdk.internal;

public final class ThreadSafeInt {

  private int value = 0;

  private ThreadSafeInt(byte dummy) {

    this.value = 0;

  }

  public ThreadSafeInt() {

    this((byte)0);

  }

  public synchronized final void setValue(int value) {

    this.value = value;

  }

  public synchronized final int getValue() {

    return value;

  }

  /**
   * Equality compares values at call time, so it shifts with setValue.
   */
  public synchronized final boolean equals(Object thisObject) {

    if(thisObject == null) {

      return false;

    } else if (getClass() != thisObject.getClass()) {

      return false;

    } else {

      final ThreadSafeInt otherInt = (ThreadSafeInt) thisObject;

      return value == otherInt.value;

    }

  }

  public synchronized final int hashCode() {

    // 413 plus the value; e.g. 5 hashes to 418, and large values wrap.
    return 59 * 7 + value;

  }

  public synchronized final String toString() {

    return "ThreadSafeInt{" + "intValue=" + value + '}';

  }
  
}

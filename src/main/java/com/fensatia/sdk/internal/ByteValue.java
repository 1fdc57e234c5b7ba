package com.fensatia.sdk.internal;

/**
 * ByteValue object
 * 
 * This is a wrapper class for byte primitive types. This class allows you to
 * convert the byte into an Object. The underlying byte value is stored as a
 * public field. You can use hashcode, equals,
 * and toString to use the ByteValue object with Hashtable.
 */
  
public final class ByteValue {
	
	/**
	 * Not range-checked. Stream writers keep only the low 8 bits. hashCode returns value, which
	 * keeps it consistent with equals.
	 */
	public int value;

	/**
	 * The constructor used to wrap a byte primitive type as a byte 
	 * object.
	 * 
	 * @param value
	 */
  
	public ByteValue( int value ) {
		this.value = value;
	}
  
	public final String toString() {
		return Integer.toString( this.value );
	}
  
	public final int hashCode() {
		return this.value;
	}
	
	public final boolean equals( Object object ) {
		return (object instanceof ByteValue && this.value == ((ByteValue)object).value);
	}
}

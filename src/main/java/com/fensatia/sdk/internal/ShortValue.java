package com.fensatia.sdk.internal;

/**
 * ShortValue object
 * 
 * This is a wrapper class for short primitive types. This class allows you to
 * convert the short into an Object. The underlying short value is stored as a
 * public field. You can use hashcode, equals,
 * and toString to use the ShortValue object with Hashtable.
 */
  
public final class ShortValue {
	
	/**
	 * Not range-checked. Stream writers keep only the low 16 bits. hashCode returns value, which
	 * keeps it consistent with equals.
	 */
	public int value;

	/**
	 * The constructor used to wrap a short primitive type as a short 
	 * object.
	 * 
	 * @param value
	 */
  
	public ShortValue( int value ) {
		this.value = value;
	}
  
	public final String toString() {
		return Integer.toString( this.value );
	}
  
	public final int hashCode() {
		return this.value;
	}
	
	public final boolean equals( Object object ) {
		return (object instanceof ShortValue && this.value == ((ShortValue)object).value);
	}
}

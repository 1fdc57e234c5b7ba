package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * StreamSerializable interface
 * 
 * This interface provides the ability for a class to write its data to a 
 * stream and read it back. When implementing this 
 * interface, you will need to implement the writeTo and readFrom methods.
 */

public interface StreamSerializable {
	/**
	 * readFrom must read fields in the same order and formats that writeTo wrote them. Nothing in
	 * the stream marks field boundaries.
	 */
	public void writeTo( DataOutputStream output ) throws IOException;
	public void readFrom( DataInputStream input ) throws IOException;
}

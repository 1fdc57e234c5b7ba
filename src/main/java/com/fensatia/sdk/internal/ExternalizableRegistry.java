package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ExternalizableRegistry object
 * 
 * This class allows you to register a class object for a particular UID. The
 * class object must be an implementation of the StreamSerializable interface.
 */

public final class ExternalizableRegistry {
	protected BidirectionalMap registry;
	
	public ExternalizableRegistry() {
		// Looked up by uid when reading and by class when writing.
		this.registry = new BidirectionalMap();
	}

 /**
  * Function that allows you to register a class object for a particular UID. It
  * also returns the class object that was previously registered for the
  * specified UID, returns null if there is no class object currently registered
  * UID.
  * 
  * @param uid
  * @param object
  */
 
 public final Class lookupClass( int uid, Class object ) {
  // Writer and reader must register the same uid-class pairs, or a stream is read back as the
  // wrong class or rejected.
  return (Class) this.registry.put( Integer.valueOf(uid), object );
 }

 /**
  * Function that represents the class object, writing the object information to
  * the stream. The UID will be written to the stream and then the object specific 
  * information will be written.
  * 
  * @param output
  * @param externalizable
  */
 
 public final void writeExternalizable( DataOutputStream output, StreamSerializable externalizable ) throws IOException {
	 
  // Looked up by the object's runtime class. An unregistered class throws RuntimeException, not
  // IOException, before anything is written.
  Integer uid = (Integer) this.registry.getReverse( externalizable.getClass() );
  if (uid == null)
   throw new RuntimeException("Please register Externalizable class: " + externalizable.getClass().getName());
  
  // The 4-byte uid comes first so readExternalizable can choose the class before reading fields.
  output.writeInt(uid.intValue());
  externalizable.writeTo(output);
 }

 /**
  * This function uses the value read from the UID to extract the corresponding class object
  * and create a new instance of the class object. The class object is then populated with the
  * object information read from the stream. The object is then returned from the method.
  * 
  * @param input
  */
 
 public final StreamSerializable readExternalizable( DataInputStream input ) throws IOException {
	 
  int uid = input.readInt();

  // The uid is boxed to an Integer, matching the Integer keys that lookupClass stores.
  Class objectClass = (Class) this.registry.getForward(uid);
  
  if (objectClass == null)
   throw new RuntimeException("Please register Externalizable UID: " + uid);
  
  StreamSerializable externalizable = null;

  try
  {
   // Needs an accessible no-argument constructor. Any failure here becomes an IOException that
   // carries only the original message.
   externalizable = (StreamSerializable) objectClass.newInstance();
  }
  catch (Exception exception)
  {
   throw new IOException(exception.getMessage());
  }

  externalizable.readFrom(input);

  return externalizable;
 }
}

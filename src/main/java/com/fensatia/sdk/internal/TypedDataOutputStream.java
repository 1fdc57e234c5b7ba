/*
 * Writes values in a self-describing binary layout on top of DataOutputStream. Each tagged value
 * is one type-code byte and its payload: 1 boolean, 2 Byte, 3 char, 4 double, 5 float, 6 int, 7
 * long, 8 Short, 9 ByteValue, 10 ShortValue, 11 String, 12 Vector, and 13 for an array followed by
 * the element code. Vectors and arrays carry a 2-byte count before their items. Vector items are
 * tagged one by one through writeObject, so vectors can nest and mix types. Counts above 65535
 * throw the shared sizeException.
 */
package com.fensatia.sdk.internal;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * TypedDataOutputStream 
 * 
 * This class is an extension of DataOutputStream that adds typed collections 
 * methods. It also adds methods that writes a unique code to a collection and 
 * writes any supported object type to the stream.
 */

public final class TypedDataOutputStream extends DataOutputStream implements DataWriter {
 /**
  * One instance is thrown for every oversize count, so its stack trace points at class
  * initialisation, not at the failing write.
  */
 private static final UnsupportedEncodingException sizeException =
   new UnsupportedEncodingException("Size exceed 2 bytes.");

 /**
  * Constructor 
  * 
  * Construct a new TypedDataOutputStream object with the specified 
  * OutputStream as the output source.
  */ 
 public TypedDataOutputStream(OutputStream output) {
  super(output);
 }
 
 /**
  * Write Array methods
  * 
  * Write one of the supported array types by iterating through the array. The
  * type of the array is used to determine which method to call to write each of
  * The array items to the stream.
  */
 private void writeBooleanArray(boolean[] booleans) throws IOException {
  // 65535 is the largest count the 2-byte prefix holds. writeShort keeps only the low 16 bits, so
  // a count of 65536 would be written as 0.
  if (booleans.length > 65535)
   throw sizeException;
   
  // Untagged array body: the count, then the raw elements. The tag bytes are added by the
  // writeTaggedX callers.
  super.writeShort(booleans.length);
  for (int i = 0; i < booleans.length; i++)
   super.writeBoolean(booleans[i]);
 }
 
 private void writeCharArray(char[] chars) throws IOException {
  if (chars.length > 65535)
   throw sizeException;
  
  super.writeShort(chars.length);
  for (int i = 0; i < chars.length; i++)
   super.writeChar(chars[i]);
 }

 private void writeDoubleArray(double[] doubles) throws IOException {
  if (doubles.length > 65535)
   throw sizeException;
  
  super.writeShort(doubles.length);
  for (int i = 0; i < doubles.length; i++)
   super.writeDouble(doubles[i]);
 }

 private void writeFloatArray(float[] floats) throws IOException {
  if (floats.length > 65535)
   throw sizeException;
  
  super.writeShort(floats.length);
  for (int i = 0; i < floats.length; i++)
   super.writeFloat(floats[i]);
 }
 
 private void writeIntArray(int[] ints) throws IOException {
  if (ints.length > 65535)
   throw sizeException;
  
  super.writeShort(ints.length);
  for (int i = 0; i < ints.length; i++)
   super.writeInt(ints[i]);
 }
 
 private void writeLongArray(long[] longs) throws IOException {
  if (longs.length > 65535)
   throw sizeException;
  
  super.writeShort(longs.length);
  for (int i = 0; i < longs.length; i++)
   super.writeLong(longs[i]);
 }

 private void writeShortArray(short[] shorts) throws IOException {
  if (shorts.length > 65535)
   throw sizeException;
  
  super.writeShort(shorts.length);
  for (int i = 0; i < shorts.length; i++)
   super.writeShort(shorts[i]);
 }
 
 private void writeByteValueArray(ByteValue[] byteValues) throws IOException {
  if (byteValues.length > 65535)
   throw sizeException;
  
  super.writeShort(byteValues.length);
  // writeByte keeps only the low 8 bits of value, so a value of 300 is written as 44.
  for (int i = 0; i < byteValues.length; i++)
   super.writeByte(byteValues[i].value);
 }
 
 private void writeShortValueArray(ShortValue[] shortValues) throws IOException {
  if (shortValues.length > 65535)
   throw sizeException;
  
  super.writeShort(shortValues.length);
  // Likewise, only the low 16 bits of each value are written.
  for (int i = 0; i < shortValues.length; i++)
   super.writeShort(shortValues[i].value);
 }
 
 private void writeStringArray(String[] strings) throws IOException {
  if (strings.length > 65535)
   throw sizeException;
  
  super.writeShort(strings.length);
  // Each string is modified UTF-8 with its own 2-byte length. writeUTF throws
  // UTFDataFormatException past 65535 encoded bytes, and a null element throws
  // NullPointerException.
  for (int i = 0; i < strings.length; i++)
   super.writeUTF(strings[i]);
 }
 
 /**
  * Write Vector methods
  * 
  * Write a Vector to the stream. Since a vector may be heterogeneous, all items in the 
  * vector are written with the type code of each object. A null Vector is 
  * written as an empty one.
  */ 
 
	// the first element is written as a short id, the rest as vector items
	public final void writeVectorWithId(Vector vector)
	  throws IOException {
	    // Element 0 must be an Integer and is written untagged as a 2-byte id; a null or empty
	    // vector fails here. The rest follow as a counted, tagged list with no 12 tag, so [7, "a",
	    // 2] gives 00 07, then 00 02, then "a" tagged 11 and 2 tagged 6.
	    super.writeShort(((Integer)vector.elementAt(0)).intValue());
	    this.writeVectorFrom(vector, 1);
	}
	
	/**
	 * Writes a bare 2-byte value with no type code, the same bytes as writeShort.
	 */
	public final void writeShortCode(int shortCode) throws IOException {
	    super.writeShort(shortCode);
	}
	
	public final void writeShortCount(int shortCount) throws IOException {
	    super.writeShort(shortCount);
	}
	
	private void writeVectorItems(Vector vector) throws IOException {
	  this.writeVectorFrom(vector, 0);
	}
 
 private void writeVectorFrom(Vector vector, int startIndex) throws IOException {
  // A null vector is written as count 0, so on the wire it matches an empty one.
  if( vector != null)
  {
   // Only items from startIndex on are counted and written, which lets writeVectorWithId skip its
   // id element.
   int vectorSize = vector.size() - startIndex;
   
   if (vectorSize > 65535)
    throw sizeException;
   
   super.writeShort(vectorSize);
   
   // Each element goes through writeObject, so a null element or an unsupported type throws after
   // the count and the earlier items are already written.
   for (int i = startIndex; i < startIndex + vectorSize; i++)
    this.writeObject(vector.elementAt(i));
  }
  else
  { 
   super.writeShort(0);
  }
 }
 
 /**
  * Write Object methods
  * 
  * Write a object to the stream where the data type is unknown and is not 
  * necessarily the same for every item that needs to be written. Null objects 
  * are not allowed.
  */
 // each value is preceded by its type code; arrays use code 13 followed by the element code
 private void writeObject(Object object) throws IOException {
  // Null has no type code, so it is rejected rather than written.
  if (object == null)
   throw new NullPointerException("Object is null, cannot determine type.");
  else if (object instanceof Boolean) {
   boolean value = ((Boolean) object).booleanValue();
   super.writeByte(1);
   super.writeBoolean(value);
  }
  else if (object instanceof ByteValue) {
	// ByteValue and Byte both carry one byte but get codes 9 and 2, so the two stay
	// distinguishable on the wire. The same holds for ShortValue (10) and Short (8).
	ByteValue value = (ByteValue) object;
   super.writeByte(9);
   super.writeByte(value.value);
  }
  else if (object instanceof Byte) {
   byte value = ((Byte) object).byteValue();
   super.writeByte(2);
   super.writeByte(value);
  }
  else if (object instanceof Character) {
   char value = ((Character) object).charValue();
   super.writeByte(3);
   super.writeChar(value);
  }
  else if (object instanceof Double) {
   double value = ((Double) object).doubleValue();
   super.writeByte(4);
   super.writeDouble(value);
  }
  else if (object instanceof Float) {
   float value = ((Float) object).floatValue();
   super.writeByte(5);
   super.writeFloat(value);
  }
  else if (object instanceof Integer) {
   int value = ((Integer) object).intValue();
   super.writeByte(6);
   super.writeInt(value);
  }
  else if (object instanceof Long) {
   long value = ((Long) object).longValue();
   super.writeByte(7);
   super.writeLong(value);
  }
  else if (object instanceof ShortValue) {
	ShortValue value = (ShortValue) object;
   super.writeByte(10);
   super.writeShort(value.value);
  }
  else if (object instanceof Short) {
   short value = ((Short) object).shortValue();
   super.writeByte(8);
   super.writeShort(value);
  }
  else if (object instanceof String) {
   String value = (String) object;
   super.writeByte(11);
   // Strings are modified UTF-8 with a 2-byte length, limited to 65535 encoded bytes.
   super.writeUTF(value);
  }
  else if (object instanceof Vector)
   this.writeTaggedVector((Vector) object);
  else if (object instanceof boolean[])
   this.writeTaggedBooleanArray((boolean[]) object);
  else if (object instanceof byte[]) {
   // byte[] is written inline with the same bytes writeTaggedByteArray produces: 13, 2, the count,
   // then the raw bytes. The empty case writes the count only.
   byte[] array = (byte[]) object;
   super.writeByte(13);
   super.writeByte(2);
   
   if (array.length > 65535)
    throw sizeException;
   
   super.writeShort(array.length);
   if (array.length > 0)
    super.write(array);
  }
  else if (object instanceof char[])
   this.writeTaggedCharArray((char[]) object);
  else if (object instanceof double[])
   this.writeTaggedDoubleArray((double[]) object);
  else if (object instanceof float[])
   this.writeTaggedFloatArray((float[]) object);
  else if (object instanceof int[])
   this.writeTaggedIntArray((int[]) object);
  else if (object instanceof long[])
   this.writeTaggedLongArray((long[]) object);
  else if (object instanceof short[])
   this.writeTaggedShortArray((short[]) object);
  else if (object instanceof ByteValue[])
	this.writeTaggedByteValueArray((ByteValue[]) object);
  else if (object instanceof ShortValue[])
	this.writeTaggedShortValueArray((ShortValue[]) object);
  else if (object instanceof String[])
   this.writeTaggedStringArray((String[]) object);
  else if (object instanceof Vector[])
   this.writeTaggedVectorArray((Vector[]) object);
  else
   throw new IOException("Unsupported type.");
 }

 /**
  * Public counterparts of the writeObject branches for callers that already know the type. Each
  * writes the same bytes the matching branch would.
  */
 public final void writeTaggedInt( int value ) throws IOException {
	  super.writeByte( 6 );
	  super.writeInt( value );
 }

 /**
  * Uses code 9, the ByteValue code, rather than 2, and keeps only the low 8 bits of value.
  */
 public final void writeTaggedByte( int value ) throws IOException {
	  super.writeByte( 9 );
	  super.writeByte( value );
 }

 public final void writeTaggedShort( int value ) throws IOException {
	  super.writeByte( 10 );
	  super.writeShort( value );
 }
 
 public final void writeTaggedString( String value ) throws IOException {
	  super.writeByte( 11 );
	  super.writeUTF( value );
 }

 /**
  * Nested vector: tag 12, then the count and tagged items, recursing through writeObject for each
  * element.
  */
 private void writeTaggedVector(Vector vector) throws IOException {
  super.writeByte(12);
  this.writeVectorFrom(vector, 0);
 }
 	
 private void writeTaggedBooleanArray(boolean[] booleans) throws
   IOException {
  super.writeByte(13);
  super.writeByte(1);
  // Element code 1 follows the array tag, then the count and one byte per boolean.
  this.writeBooleanArray(booleans);
 }
 
 public final void writeTaggedByteArray(byte[] b) throws IOException
 {
	super.writeByte(13);
	super.writeByte(2);
 
    if (b.length > 65535)
        throw sizeException;
 
    super.writeShort(b.length);
    // The write is skipped for an empty array, leaving just 13, 2, 00 00.
    if (b.length > 0)
        super.write(b);
 }
 
 private void writeTaggedCharArray(char[] chars) throws IOException {
  super.writeByte(13);
  super.writeByte(3);
  this.writeCharArray(chars);
 }

 private void writeTaggedDoubleArray(double[] doubles) throws IOException {
  super.writeByte(13);
  super.writeByte(4);
  this.writeDoubleArray(doubles);
 }

 private void writeTaggedFloatArray(float[] floats) throws IOException {
  super.writeByte(13);
  super.writeByte(5);
  this.writeFloatArray(floats);
 }
 
 private void writeTaggedIntArray(int[] ints) throws IOException {
  super.writeByte(13);
  super.writeByte(6);
  this.writeIntArray(ints);
 }
 
 private void writeTaggedLongArray(long[] longs) throws IOException {
  super.writeByte(13);
  super.writeByte(7);
  this.writeLongArray(longs);
 }

 private void writeTaggedShortArray(short[] shorts) throws IOException {
  super.writeByte(13);
  super.writeByte(8);
  this.writeShortArray(shorts);
 }
 
 private void writeTaggedByteValueArray(ByteValue[] byteValues) throws IOException {
  super.writeByte(13);
  super.writeByte(9);
  this.writeByteValueArray(byteValues);
 }
 
 private void writeTaggedShortValueArray(ShortValue[] shortValues) throws IOException {
  super.writeByte(13);
  super.writeByte(10);
  this.writeShortValueArray(shortValues);
 }
 
 private void writeTaggedStringArray(String[] strings) throws IOException {
  super.writeByte(13);
  super.writeByte(11);
  this.writeStringArray(strings);
 }
 
 /**
  * Each vector is written as a count and tagged items with no 12 tag of its own. A null entry
  * throws after the earlier vectors are already on the stream.
  */
 private void writeTaggedVectorArray(Vector[] vectors) throws IOException {
  super.writeByte(13);
  super.writeByte(12);
  
  if (vectors.length > 65535)
   throw sizeException;
  
  super.writeShort(vectors.length);
  for (int i = 0; i < vectors.length; i++)
   if (vectors[i] != null)
    this.writeVectorItems(vectors[i]);
   else
    throw new NullPointerException("Item at index " + i + " is null.");
 }
}

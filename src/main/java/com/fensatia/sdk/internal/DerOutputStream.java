/*
 * Writes ASN.1 values in DER tag-length-value form to the wrapped stream. Each element is a tag
 * byte, then a length from writeLength, then the content. SEQUENCE, SET and the context wrappers
 * take content the caller has already encoded, so nested structures are built from the inside out.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;

public final class DerOutputStream extends FilterOutputStream {
 public DerOutputStream(OutputStream output) {
  super(output);
 }

 /**
  * Lengths up to 127 take one byte. Larger ones take 0x80 plus the count of length bytes, then the
  * length big-endian, so 300 (0x012C) becomes 0x82 0x01 0x2C.
  */
 private void writeLength(int length) throws IOException {
 	
 	if (length > 0X7F) {
 		int i= 1;
 		for(int value= length; (value= value>>>8) != 0 ; i++)
 			;
 		this.write((byte) (0X80 | i)); //is length width prefix byte
 		for(int pos= (i-1)*8 ; pos >= 0 ; pos -= 8) {
 			this.write((byte) (length >> pos));
 		}
 	}
 	else {
 		this.write((byte) length);
 	}
 }

 public final void writeTlv(int type, byte[] value) throws IOException {
  this.write(type);
  this.writeLength(value.length);
  this.write(value);
 }

 /**
  * Hands the array to the underlying stream in one call rather than taking FilterOutputStream's
  * byte-by-byte path.
  */
 public final void write(byte[] bytes) throws IOException {
  super.out.write(bytes, 0, bytes.length);
 }

 public final void write(byte[] bytes, int offset, int size) throws IOException {
  super.out.write(bytes, offset, size);
 }


	/**
	 * Writes 7-bit groups, highest first, with 0x80 set on every group but the last. Each nested
	 * test adds one leading group, up to the nine a non-negative long needs. write keeps only the
	 * low 8 bits, so 200 becomes 0x81 0x48.
	 */
	private static void writeSubidentifier(OutputStream out, long value) throws IOException
	{
		// each byte in the subidentifier encodes 7 bits of value:
		// high-order 7 bits followed by the next 7 - and so on.
		// the first byte (of potentially many subidentifier bytes)
		// has signaling high-bit set.
		// the lowest value byte has signaling high-bit withheld.
		if (value >= 0X80) {
			if (value >= 0X4000) {
				if (value >= 0X200000) {
					if (value >= 0X10000000) {
						if (value >= 0X800000000l) {
							if (value >= 0X40000000000l) {
								if (value >= 0X2000000000000l) {
									if (value >= 0X100000000000000l) {
										out.write((int) (value >> 56) | 0X80);
									}
									out.write((int) (value >> 49) | 0X80);
								}
								out.write((int) (value >> 42) | 0X80);
							}
							out.write((int) (value >> 35) | 0X80);
						}
						out.write((int) (value >> 28) | 0X80);
					}
					out.write((int) (value >> 21) | 0X80);
				}
				out.write((int) (value >> 14) | 0X80);
			}
			out.write((int) (value >> 7) | 0X80);
		}
		out.write((int) value & 0X7F);
	}
	
 	/**
 	 * (bitLength+6)/7 groups are filled from the end, and then the last byte's high bit is
 	 * cleared. Zero has bit length 0 and becomes a single 0 byte.
 	 */
 	private static void writeBigSubidentifier(OutputStream out, BigInteger value) throws IOException {
		// each byte in the subidentifier encodes 7 bits of value:
		// high-order 7 bits followed by the next 7 - and so on.
		// the first byte (of potentially many subidentifier bytes)
		// has signaling high-bit set.
		// the lowest value byte has signaling high-bit withheld.
		byte[] bytes= new byte[(value.bitLength()+6)/7];
		if(bytes.length==0) {
			bytes= new byte[] { 0 };
		}
		else {
			for(int i= bytes.length-1 ; i >= 0 ; i--) {
				bytes[i]= (byte) (value.intValue() & 0X7F | 0X80);
				value= value.shiftRight(7);
			}
			bytes[bytes.length-1] &= 0X7F;
		}
		out.write(bytes);
	}
 	
 	
 public final void writeOid(String oidString) throws IOException {
	 	 	
    java.util.StringTokenizer tokenizer = new java.util.StringTokenizer(oidString, ".");
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    {
     OutputStream out= new DerOutputStream(buffer);
     {
      // The first two arcs share one subidentifier, first*40+second, so "1.2.840.113549" gives 42
      // and then 0x86 0x48 for 840. Fewer than two arcs makes nextToken throw
      // NoSuchElementException.
      int first= Integer.parseInt(tokenizer.nextToken()) * 40 + Integer.parseInt(tokenizer.nextToken());
      DerOutputStream.writeSubidentifier(buffer, first);
      while(tokenizer.hasMoreTokens()) {
       String item= tokenizer.nextToken();
       // Any arc under 18 digits fits in a long; longer ones go through BigInteger.
       if(item.length() < 18)
        DerOutputStream.writeSubidentifier(buffer, Long.parseLong(item));
       else
        DerOutputStream.writeBigSubidentifier(buffer, new BigInteger(item));
      }
     }
     out.close();
    }

    this.writeTlv(0x06, buffer.toByteArray());
 }

 /**
  * Context tag 0xA0 with a null or empty body is written as 0xA0 0x00.
  */
 public final void writeContextSpecific(byte[] bytes) throws IOException {
  super.out.write(0xA0);
  
  if (bytes != null && bytes.length != 0)
  {
   this.writeLength(bytes.length);
   this.write(bytes);
  }
  else
  {
   this.writeLength(0);
  }
 }
 
 public final void writeSet(byte[] bytes) throws IOException {
  super.out.write(0x31);
  
  if (bytes != null && bytes.length != 0)
  {
   this.writeLength(bytes.length);
   this.write(bytes);
  }
  else
  {
   this.writeLength(0);
  }
 }
 
 /**
  * An empty array takes the length path and still yields 0x82 0x00, the same as null.
  */
 public final void writeContextPrimitive(byte[] bytes) throws IOException {
  super.out.write(0x82);
  
  if (bytes != null)
  {
   this.writeLength(bytes.length);
   this.write(bytes);
  }
  else
  {
   this.writeLength(0);
  }
 }
 
 /**
  * The leading 0 content byte is the BIT STRING count of unused bits in the last octet.
  */
 public final void writeBitString(byte[] bytes) throws IOException {
  byte[] bean = new byte[1 + bytes.length];
  bean[0] = 0;
  System.arraycopy(bytes, 0, bean, 1, bytes.length);
  this.write(0x03);
  this.writeLength(bean.length);
  this.write(bean);
 }
 
 /**
  * toByteArray gives the minimal two's-complement form DER needs, so 128 is written as 02 02 00
  * 80.
  */
 public final void writeInteger(BigInteger integer) throws IOException {
  byte[] bytes = integer.toByteArray();

  this.write(0x02);
  this.writeLength(bytes.length);
  this.write(bytes);
 } 

 public final void writeNull() throws IOException {
  byte[] beanInBytes = new byte[0];
  
  this.write(0x05);
  this.writeLength(beanInBytes.length);
  this.write(beanInBytes);
 }

 public final void writeSequence(byte[] bytes) throws IOException {
  this.write(0x30);
  this.writeLength(bytes.length);
  this.write(bytes);
 }
 
 public final void writeOctetString(byte[] bytes) throws IOException {
  this.write(0x04);
  this.writeLength(bytes.length);
  this.write(bytes);
 }
}

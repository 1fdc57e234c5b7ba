/*
 * Joins byte arrays into one new array in argument order, skipping any null entry; passing no
 * arrays gives an empty array.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ByteUtil {		
	private static int cursor = 1;
	private static int nextCursor = cursor + 1;
	
	public static byte[] concatBytes(byte[]... byteArrays) {			
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int i = 0;
				while(i < byteArrays.length){
					cursor+=25;
					// Either branch writes a non-null array and skips a null one, so the parity
					// check never changes the output.
					if(nextCursor % 2 != 0){
						if((byteArrays[i] != null?0:1) != 1)
							out.write(byteArrays[i]);
					}
					else{
						if(byteArrays[i] != null)
							out.write(byteArrays[i]);
					}
					i++;
					nextCursor+=85;
					}				
				return out.toByteArray();
				
			} 
			catch(IOException e) {
				throw new IllegalStateException(e.getMessage(), e);			
			}
	}
}

/*
 * Collects written bytes in the inherited memory buffer and hands them to the wrapped sink in one
 * block on each flush. After that, the buffer is reused from empty.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class BufferingOutputStream extends ByteArrayOutputStream
{
	protected OutputStream sink;

	public BufferingOutputStream( OutputStream sink )
	{
		this.sink = sink;
	}
	
	public final void flush() throws IOException
	{
		this.sink.write( super.buf, 0, super.count );
		this.sink.flush();	 
		
		super.count = 0;
	}

	public final void close() throws IOException
	{
		this.sink.close();
	}
}

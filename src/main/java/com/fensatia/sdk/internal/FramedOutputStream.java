/*
 * Wraps each flushed buffer in a frame and sends it to the sink. A frame is '~', a 4-byte
 * little-endian frame counter, six zero bytes, a 2-byte little-endian body length, the body and a
 * closing '~'. The counter rises by one per flush.
 */
package com.fensatia.sdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FramedOutputStream
 * 
 * The FramedOutputStream class provides the functionality to create data frames.
 */
public final class FramedOutputStream extends ByteArrayOutputStream {
	protected OutputStream sink;
	private int frameCounter = 0;
	
	public FramedOutputStream( OutputStream sink ) {
		this.sink = sink;
	}
	
	public final void flush() throws IOException {
		this.sink.write( (int) '~' );
		this.sink.write( this.frameCounter );
		this.sink.write( this.frameCounter >> 8 );
		this.sink.write( this.frameCounter >> 16 );
		this.sink.write( this.frameCounter >> 24 );

		this.frameCounter++;

		byte[] dummyGpsBytes = new byte[ 6 ];
		this.sink.write( dummyGpsBytes );

		// Only the low 16 bits of count are sent, so a body must stay below 65536 bytes.
		this.sink.write( this.count );
		this.sink.write( this.count >> 8 );
		this.sink.write( super.buf, 0, super.count );
		this.sink.write( (int) '~' );

		this.sink.flush();

		super.count = 0;
	}
	
	public final void close() throws IOException {
		this.sink.close();
	}
}

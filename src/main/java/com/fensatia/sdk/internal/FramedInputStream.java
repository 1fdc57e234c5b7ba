package com.fensatia.sdk.internal;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * FramedInputStream
 * 
 * The FramedInputStream class provides the functionality to read data frames.
 */
public final class FramedInputStream extends ByteArrayInputStream {
	protected InputStream source;

	public FramedInputStream( InputStream source) {
		// Starts with an empty buffer so the first read or available call pulls in a frame.
		super( new byte[]{} );
		this.source = source;
	}

	/**
	 * Returns the number of bytes that can be read (or skipped over) from this input stream without blocking by the next caller 
	 * of a method for this input stream.
	 * 
	 * @return int 
	 */

	public final int available() {
		// When the buffer is used up this reads the next frame from the source, so available() can
		// block.
		if( super.pos == count )
			if (refillFrame() == -1)
				return 0;
		
		return super.count - super.pos;
	}
	
	public final void close() throws IOException {
		source.close();
	}

	/**
	 * @see java.io.ByteArrayInputStream#read()
	 */

	public final synchronized int read() {
		if( super.pos == count )
			if (refillFrame() == -1)
				return -1;
		
		// Frames with an empty body are skipped by refillFrame, so a byte is available here.
		return super.read();
	}
	
	/**
	 * @see java.io.ByteArrayInputStream#read(byte[], int, int)
	 */

	public final synchronized int read( byte[] buffer, int offset, int num ) {
		if( super.pos == count )
			if (refillFrame() == -1)
				return -1;
		
		return super.read( buffer, offset, num );
	}
	
	/**
	 * Frame layout: '~', 12 header bytes, body, '~'. Header bytes 10 and 11 hold the body length
	 * low byte first, so 0x05 0x01 gives 261. If the closing byte is not '~', the frame is dropped
	 * and the search restarts. End of stream or any exception returns -1.
	 */
	private int refillFrame() {
		try {
			while( true )
			{
				// wait for a frame start byte
				int startByte;
				do {
					startByte = this.source.read();
				} while( startByte != (int)'~' && startByte != -1 );
				if( startByte < 0 )
					return -1;

				// start byte is found
				// read the frame header
				super.buf = new byte[ 12 ];
				// The loop is needed because source.read may return fewer bytes than asked.
				for( int len = 12, read = 0; len > 0; len -= read )
				{
					read = this.source.read( super.buf, 12-len, len );
					if( read < 0 )
						return -1;
				}
				// buf[ 10 ] and buf[ 11 ] give the frame body length in little endian format
				super.count = ((int) this.buf[ 11 ] & 0xFF) << 8 | ((int) this.buf[ 10 ] & 0xFF);
				super.pos = 0;

				// length is known
				// now read the frame body
				super.buf = new byte[ super.count ];
				for( int len = super.count, read = 0; len > 0; len -= read )
				{
					read = this.source.read( super.buf, super.count-len, len );
					if( read < 0 )
						return -1;
				}
				// body is read
				// the last byte should be the terminating byte
				int terminatorByte = this.source.read();
				if( terminatorByte < 0 )
					return -1;

				// terminating byte is found
				// either this frame was correct and the terminating byte is the '~'
				if( terminatorByte == (int)'~' && super.count > 0 )
					break; // ok, valid frame, return my body
				// or the frame was corrupt or empty, and the search for a start byte begins again
			}
			// 0 means a complete frame is now in buf.
			return 0;
		} catch( Exception e ) {
			return -1;
		}
	}
}

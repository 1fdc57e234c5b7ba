/*
 * Contract for writing objects in batches, each one bracketed by beginBatch and endBatch.
 */
package com.fensatia.sdk.internal;

import java.io.IOException;

public interface BatchWriter
{
	void beginBatch() throws IOException;
	void write(Object data) throws IOException;
	void endBatch() throws IOException;
	void closeWriter();
}

/*
 * Passes bytes from a thread that calls feed to a reader that pulls them through the InputStream
 * read methods, with one lock object guarding the buffer and both positions. Unread bytes sit
 * between readPos and writePos. feed compacts and grows the array when it runs out of room, and
 * reads drop back to a one-byte array once the data is drained. Readers block on the lock until
 * feed, close or reset wakes them, and close makes reads return -1 and feed throw until reset
 * reopens the stream.
 */
package com.fensatia.sdk.internal;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;

public class ByteFeedInputStream extends InputStream {

    private byte[] buffer = new byte[1];
    private int capacity = 1;
    private int readPos = 0;
    private int writePos = 0;
    private Object lock = new Object();
    /**
     * Passed to wait; at 0 a reader waits with no time limit until it is notified.
     */
    private long timeout = 0;
    private boolean open = true;

    public int available() throws IOException {
        synchronized (this.lock) {
            // Counts the unread bytes, from readPos up to writePos.
            return this.writePos - this.readPos;
        }
    }

    public void close() throws IOException {
        synchronized (this.lock) {
            this.open = false;
            // Wakes every blocked reader so each sees open as false and returns -1.
            this.lock.notifyAll();
        }
    }

    public int read() throws IOException {
        int ch = -1;
        
        synchronized (lock){
            if (open) {
                // Waits only once. If the buffer is still empty after waking (timeout or close),
                // the method returns -1 rather than looping; an interrupt throws.
                if (writePos == readPos) {
                    try {
                        lock.wait(timeout);
                    } catch (InterruptedException e) {
                        // Restores the thread's interrupt flag before turning the interrupt into
                        // an InterruptedIOException.
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
                if (open && (writePos > readPos)) {
                    ch = buffer[readPos++] & 0xff;
                    // Once every byte is read and readPos is past nine tenths of capacity, the
                    // large array is swapped for a fresh one-byte buffer; capacity 12 gives a
                    // limit of 10 in integer math, so readPos 11 qualifies.
                    if ((writePos == readPos) && (readPos > 9 * capacity / 10)) {
                        buffer = new byte[1];
                        capacity = 1;
                        readPos = 0;
                        writePos = 0;
                    }
                }
            }
        }

        return ch;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        synchronized (lock) {
            if (open) {
                try {
                    // Keeps waiting until at least len unread bytes exist or the stream closes, so
                    // a call returns either len or -1 and never a partial count.
                    while(open && writePos < readPos + len){
                        lock.wait(timeout);
                    }
                } catch (Exception e) {
                    if (e instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                    e.printStackTrace();
                }
                if (open && writePos >= readPos + len) {
                    System.arraycopy(buffer, readPos, b, off, len);
                    readPos += len;
                    if ((writePos == readPos) && (readPos > 9 * capacity / 10)) {
                        buffer = new byte[1];
                        capacity = 1;
                        readPos = 0;
                        writePos = 0;
                    }
                } else {
                    len = -1;
                }
            } else {
                len = -1;
            }
        }

        return len;
    }

    public void reset() {
        synchronized (lock) {
            this.open = true;
            this.buffer = new byte[1];
            this.capacity = 1;
            this.readPos = 0;
            this.writePos = 0;
            // Wakes only one waiting reader.
            lock.notify();
        }
    }

    public long skip(long n) throws IOException {
        // Let's define skip as a no op for here.
        return 0;
    }

    public boolean markSupported() {
        return false;
    }

    public void mark(int readlimit) {
        // No op
    }

    public final void feed(byte[] b, int len) throws IOException {

        synchronized (lock) {
            if (!this.open) {
                throw new EOFException("Stream is closed.");
            }
            if ((writePos + len) > capacity) {
                // writePos now holds the unread count, since the unread bytes are about to move to
                // index 0.
                writePos -= readPos;

                int newCap = 12 * (writePos + len);
                // Capacity is newCap/10 plus newCap%10, about 1.2 times the needed size and never
                // below it: 3 unread plus 7 new gives newCap 120 and capacity 12, while 4 needed
                // gives 48 and capacity 4+8=12.
                capacity = newCap / 10 + newCap - newCap / 10 * 10;

                byte[] buf = new byte[capacity];
                System.arraycopy(buffer, readPos, buf, 0, writePos);
                buffer = buf;
                readPos = 0;
            }

            System.arraycopy(b, 0, buffer, writePos, len);
            writePos += len;
            // Wakes one blocked reader, and a read(b, off, len) that is still short of bytes waits
            // again.
            lock.notify();
        }
    }
  
}

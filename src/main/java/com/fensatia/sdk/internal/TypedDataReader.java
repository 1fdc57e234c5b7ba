/*
 * Decodes a tagged binary format built on the big-endian primitives of DataInputStream. Each field
 * is one unsigned type byte followed by its payload. A record is an unsigned 16-bit field count
 * followed by that many fields and comes back as a Vector, and arrays carry an unsigned 16-bit
 * element count. readField dispatches on the type byte, recursing through readFields for nested
 * records and through readVectorArray for arrays of records. The public readLabeled methods check
 * for one expected type byte and put the caller's label in front of any error message.
 */
package com.fensatia.sdk.internal;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class TypedDataReader extends DataInputStream implements DataWriter {
    public TypedDataReader(InputStream in) {
        super(in);
    }

    /**
     * All the typed array readers share this shape: an unsigned 16-bit count from 0 to 65535, then
     * that many values with no type byte before each element.
     */
    private boolean[] readBooleanArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        boolean[] values = new boolean[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readBoolean();
        }
        return values;
    }

    private char[] readCharArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        char[] values = new char[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readChar();
        }
        return values;
    }

    private double[] readDoubleArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        double[] values = new double[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readDouble();
        }
        return values;
    }

    private float[] readFloatArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        float[] values = new float[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readFloat();
        }
        return values;
    }

    private int[] readIntArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        int[] values = new int[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readInt();
        }
        return values;
    }

    private long[] readLongArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        long[] values = new long[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readLong();
        }
        return values;
    }

    private short[] readShortArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        short[] values = new short[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readShort();
        }
        return values;
    }

    /**
     * Values come back wrapped as ByteValue, holding 0 to 255, instead of as signed bytes.
     */
    private ByteValue[] readUnsignedByteArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        ByteValue[] values = new ByteValue[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = new ByteValue(super.readUnsignedByte());
        }
        return values;
    }

    private ShortValue[] readUnsignedShortArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        ShortValue[] values = new ShortValue[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = new ShortValue(super.readUnsignedShort());
        }
        return values;
    }

    private String[] readStringArray() throws IOException {
        int arrayLen = super.readUnsignedShort();
        String[] values = new String[arrayLen];
        for (int i = 0; i < values.length; i++) {
            values[i] = super.readUTF();
        }
        return values;
    }

    public final Vector readVector() throws IOException {
        Vector vector = new Vector();
        // The first element is a header read before the record's own field count, so the bytes 00
        // 07, 00 01, 06 00 00 00 2A give a Vector holding Integer 7 and then Integer 42.
        vector.addElement(new Integer(super.readUnsignedShort()));
        return readFields(vector);
    }
    
    /**
     * Reads the same way as readFieldCount. On failure the label goes in front of the message, and
     * the caller gets a plain IOException rather than EOFException.
     */
    public final int readLabeledCount(String string) throws IOException {
        int count;
        try {
            count = super.readUnsignedShort();
        } catch (IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
        return count;
    }

    /**
     * Reads with no type byte and no label, so read errors pass through unchanged.
     */
    public final int readLength() throws IOException {
        return super.readUnsignedShort();
    }

    public final int readFieldCount(final String string) throws IOException {
        try {
            return readUnsignedShort();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    /**
     * Appends to the given Vector, so the header that readVector adds stays at index 0, ahead of
     * the fields.
     */
    private Vector readFields(final Vector fields) throws IOException {
        final int fieldCount = readFieldCount("Could not read field count.");

        for (int i = 0; i < fieldCount; i++) {
            try {
                fields.addElement(readField());
            } catch (final IOException ex) {
                // Field numbers in messages count from 1. Each nesting level adds its own "Could
                // not read field" and "Failed to read" prefixes, with the outermost level first.
                throw new IOException("Could not read field " + (i + 1) + ". " + ex.getMessage());
            }
        }

        return fields;
    }

    private Object readField() throws IOException {
        // Type codes: 1 boolean, 2 byte, 3 char, 4 double, 5 float, 6 int, 7 long, 8 short, 9
        // unsigned byte, 10 unsigned short, 11 UTF string, 12 nested record, 13 array, 255
        // length-prefixed raw bytes.
        final int type = super.readUnsignedByte();
        try {
            switch (type) {
                case 2: {
                    return new Byte(super.readByte());
                }
                case 13: {
                    int minorType;
                    final int len;
                    byte[] bytes;
                    // The element type byte reuses the field codes. Both 2 and 255 give a raw
                    // byte[], 12 gives an array of records, and a nested array (13) is refused.
                    switch ((minorType = super.readUnsignedByte())) {
                        case 255:
                        case 2: {
                            len = super.readUnsignedShort();
                            // A zero length returns an empty array without touching the stream.
                            bytes = new byte[len];
                            if (len > 0) {
                                super.readFully(bytes);
                            }
                            return bytes;
                        }
                        case 12: {
                            return readVectorArray();
                        }
                        case 13: {
                            throw new IOException("Nested arrays not supported yet.");
                        }
                        case 1:
                            return readBooleanArray();
                        case 3:
                            return readCharArray();
                        case 4:
                            return readDoubleArray();
                        case 5:
                            return readFloatArray();
                        case 6:
                            return readIntArray();
                        case 7:
                            return readLongArray();
                        case 8:
                            return readShortArray();
                        case 9:
                            return readUnsignedByteArray();
                        case 10:
                            return readUnsignedShortArray();
                        case 11:
                            return readStringArray();
                    }
                    throw new IOException("Invalid field type, found type " + type + ".");
                }
                case 12: {
                    return readFields(new Vector());
                }
                case 1:
                    // Any non-zero byte reads as true, following DataInputStream.readBoolean.
                    return super.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
                case 5:
                    return new Float(super.readFloat());
                case 6:
                    return new Integer(super.readInt());
                case 11:
                    return super.readUTF();
                case 8:
                    return new Short(super.readShort());
                case 7:
                    return new Long(super.readLong());
                case 4:
                    return new Double(super.readDouble());
                case 3:
                    return new Character(super.readChar());
                case 10:
                    // ShortValue holds the unsigned reading of the two bytes, from 0 to 65535.
                    return new ShortValue(super.readUnsignedShort());
                case 9: {
                    return new ByteValue(super.readUnsignedByte());
                }
                case 255: {
                    final int len = super.readUnsignedShort();
                    final byte[] bytes = new byte[len];
                    if (len > 0) {
                        super.readFully(bytes);
                    }
                    return bytes;
                }
            }
            throw new IOException("Invalid field type, found type " + type + ".");
        } catch (final IOException ex) {
            // Prefixes the type's name from FIELD_TYPE_NAMES, indexed by type minus 1. Codes
            // outside 1 to FIELD_TYPE_NAMES.length, such as 0, are rethrown unchanged.
            if (type > 0 && type <= FIELD_TYPE_NAMES.length) {
                throw new IOException("Failed to read  " + FIELD_TYPE_NAMES[type - 1] + " field. " + ex.getMessage());
            }
            throw ex;
        }
    }

    public final int readLabeledInt(final String string) throws IOException {
        try {
            // The type byte must be 6, the same int code readField uses. A mismatch still consumes
            // that byte and fails with the label in front.
            if (super.readByte() != 6) {
                throw new IOException("Expected int.");
            }
            return super.readInt();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    public final int readLabeledUnsignedByte(final String string) throws IOException {
        try {
            if (super.readByte() != 9) {
                throw new IOException("Expected unsigned byte.");
            }
            return super.readUnsignedByte();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    public final int readLabeledUnsignedShort(final String string) throws IOException {
        try {
            if (super.readByte() != 10) {
                throw new IOException("Expected unsigned short.");
            }
            return super.readUnsignedShort();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    public final String readLabeledString(final String string) throws IOException {
        try {
            // After the type byte 11 check, readUTF reads a 16-bit byte length and then modified
            // UTF-8 text.
            if (super.readByte() != 11) {
                throw new IOException("Expected UTF8 String.");
            }
            return super.readUTF();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    public final byte[] readByteArray() throws IOException {
        // Expects the array code 13 followed by element code 2. Raw bytes tagged 255 are refused
        // here, although readField accepts them.
        if (super.readByte() != 13) {
            throw new IOException("Expected array.");
        }
        if (super.readByte() == 2) {
            final int len = super.readUnsignedShort();
            final byte[] bytes = new byte[len];
            if (len > 0) {
                super.readFully(bytes);
            }
            return bytes;
        }
        throw new IOException("Expected bytes.");
    }

    public final byte[] readLabeledByteArray(final String string) throws IOException {
        try {
            return readByteArray();
        } catch (final IOException ex) {
            throw new IOException(string + " " + ex.getMessage());
        }
    }

    private Vector[] readVectorArray() throws IOException {
        // Each element is a full record, a field count plus its fields, with no type byte before
        // it.
        int arrayLen = super.readUnsignedShort();
        Vector[] vectorArray = new Vector[arrayLen];
        for (int i = 0; i < vectorArray.length; i++) {
            vectorArray[i] = readFields(new Vector());
        }
        return vectorArray;
    }
}

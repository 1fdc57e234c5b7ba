/*
 * Pairs a StreamSerializable payload with a store id that is -1 until the record is stored.
 */
package com.fensatia.sdk.internal;

public final class Record {

    protected int id;
    private int inToString = 0;
    protected StreamSerializable data;

    /**
     * Null data is rejected; any id is accepted as given.
     */
    protected Record(final int id, final StreamSerializable data) {
        this.id = id;
        if (data == null) {
            throw (new NullPointerException(
                    "Please initialize record with a externalizable instance."));
        }
        this.data = data;
    }

    public Record(final StreamSerializable orig) {
        this(-1, orig);
    }

    public final int getId() {
        return id;
    }

    protected final void setId(final int i) {
        this.id= i;
    }

    /**
     * @return the data
     */
    public final StreamSerializable getRecord() {
        return data;
    }

    @Override
    public final String toString() {
        // inToString counts nested calls: if the payload's toString reaches this record again, the
        // inner call sees 1 and returns "", while the outer call builds the full string and leaves
        // the counter at 0.
        if (inToString++ == 0) {
            String result = "Record{id=" + id + ", record=" + data + '}';
            inToString--;
            return result;
        }
        else {
            inToString--;
            return "";
        }
    }
}

// Stand-in for the Gini API SDK's extraction model (not served): a named value (e.g. "iban") of an entity type.
// Parcelable like the real one; the box and the candidates stay behind when it is parcelled.
package net.gini.android.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class SpecificExtraction implements Parcelable {

    private final String name;
    private String value;
    private final String entity;
    private final Box box;

    public SpecificExtraction(final String name, final String value, final String entity, final Box box, final List<?> candidates) {
        this.name = name;
        this.value = value;
        this.entity = entity;
        this.box = box;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public String getEntity() {
        return entity;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(name);
        dest.writeString(value);
        dest.writeString(entity);
    }

    public static final Creator<SpecificExtraction> CREATOR = new Creator<SpecificExtraction>() {
        @Override
        public SpecificExtraction createFromParcel(final Parcel in) {
            return new SpecificExtraction(in.readString(), in.readString(), in.readString(), null, null);
        }

        @Override
        public SpecificExtraction[] newArray(final int size) {
            return new SpecificExtraction[size];
        }
    };
}

// Stand-in for the Gini Vision Library's error (not served), returned with the extra GV_EXTRA_OUT_ERROR.
package net.gini.android.vision;

import android.os.Parcel;
import android.os.Parcelable;

public class GiniVisionError implements Parcelable {

    public enum ErrorCode { CAMERA, ANALYSIS, IMPORT }

    private final ErrorCode errorCode;
    private final String message;

    public GiniVisionError(final ErrorCode errorCode, final String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(errorCode.name());
        dest.writeString(message);
    }

    public static final Creator<GiniVisionError> CREATOR = new Creator<GiniVisionError>() {
        @Override
        public GiniVisionError createFromParcel(final Parcel in) {
            return new GiniVisionError(ErrorCode.valueOf(in.readString()), in.readString());
        }

        @Override
        public GiniVisionError[] newArray(final int size) {
            return new GiniVisionError[size];
        }
    };
}

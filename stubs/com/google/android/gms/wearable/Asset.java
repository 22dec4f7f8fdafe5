// Stand-in for Google Play services' Asset (not served here): a blob carried in a DataMap; it keeps its bytes.
package com.google.android.gms.wearable;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

public class Asset implements Parcelable {
    final byte[] mData;

    private Asset(byte[] data) {
        mData = data;
    }

    public static Asset createFromBytes(byte[] data) {
        return new Asset(data);
    }

    /** Reads the descriptor now; the caller still owns and closes it. */
    public static Asset createFromFd(ParcelFileDescriptor fd) {
        try {
            return new Asset(new FileInputStream(fd.getFileDescriptor()).readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(mData);
    }

    public static final Creator<Asset> CREATOR = new Creator<Asset>() {
        @Override
        public Asset createFromParcel(Parcel in) {
            return new Asset(in.createByteArray());
        }

        @Override
        public Asset[] newArray(int size) {
            return new Asset[size];
        }
    };
}

/*
 * Writes the item's fields into a pooled Parcel and copies out the raw bytes. The reverse path
 * refills a Parcel and hands it to the type's CREATOR, and both paths recycle the Parcel in
 * finally.
 */
package com.telbetix.floatingtube.utils.parcel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Turns a Parcelable into bytes for storage and back with its CREATOR.
 */
public class ItemSerializer {

    public static byte[] serialize(Parcelable item) {
        Parcel parcel = Parcel.obtain();
        try {
            item.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }

    public static <T> T deserialize(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it has to be rewound
            // before the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }
}

/*
 * Holds one traffic sample: a date value with downloaded and uploaded counts, each a nullable
 * Long. It can cross process or component boundaries through Parcelable, with CREATOR rebuilding
 * it from a Parcel, and through Java serialization. The parcel form writes each field as a
 * presence byte, followed by the long value only when present.
 */
package com.prinoren.bilal.router;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class StatsItem implements Serializable, Parcelable {

    /**
     * Android uses CREATOR to unparcel StatsItem objects and arrays of them.
     */
    public static final Creator<StatsItem> CREATOR = new Creator<StatsItem>() {
        @Override
        public StatsItem createFromParcel(Parcel in) {
            return new StatsItem(in);
        }

        @Override
        public StatsItem[] newArray(int size) {
            return new StatsItem[size];
        }
    };
    private Long Date;
    private Long Downloaded;
    private Long Uploaded;
    StatsItem(Long date, Long download, Long upload) {
        Date = date;
        Downloaded = download;
        Uploaded = upload;
    }
    /**
     * The fields are read in the order Date, Downloaded, Uploaded, which must stay in step with
     * writeToParcel, or values land in the wrong fields.
     */
    private StatsItem(Parcel in) {
        // A zero presence byte means the field was null and no long follows; any other byte means
        // a long comes next.
        if (in.readByte() == 0) {
            Date = null;
        } else {
            Date = in.readLong();
        }
        if (in.readByte() == 0) {
            Downloaded = null;
        } else {
            Downloaded = in.readLong();
        }
        if (in.readByte() == 0) {
            Uploaded = null;
        } else {
            Uploaded = in.readLong();
        }
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null is written as a single 0 byte; a value is written as 1 followed by the long, so a
        // null Date costs one byte and a set one costs nine.
        if (Date == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(Date);
        }
        if (Downloaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(Downloaded);
        }
        if (Uploaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(Uploaded);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
    public Long getDate() {

        return Date;
    }

    public void setDate(Long date) {
        Date = date;
    }

    public Long getDownloaded() {
        return Downloaded;
    }

    public void setDownloaded(Long downloaded) {
        Downloaded = downloaded;
    }

    public Long getUploaded() {
        return Uploaded;
    }

    public void setUploaded(Long uploaded) {
        Uploaded = uploaded;
    }

}

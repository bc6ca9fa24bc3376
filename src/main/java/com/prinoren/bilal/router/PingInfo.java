/*
 * Holds one pinged host, its latest ping time and the chart points for its history, and carries
 * them through a Parcel or Java serialization. The Parcel constructor reads the fields in the
 * order writeToParcel writes them: the host, then a 0/1 flag byte for the nullable ping with the
 * float only after a 1, then the typed entry list. Two instances are equal when their host strings
 * match.
 */
package com.prinoren.bilal.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;

public class PingInfo implements Serializable, Parcelable {
    private String Host;
    private Float ping;
    private ArrayList<Entry> yVals;

    /**
     * A new host starts with a ping of 0 and an empty point list, so its row can be formatted and
     * charted before any measurement arrives.
     */
    public PingInfo(String host) {
        Host = host;
        ping = 0F;
        yVals = new ArrayList<>();
    }

    private PingInfo(Parcel in) {
        Host = in.readString();
        if (in.readByte() == 0) {
            ping = null;
        } else {
            ping = in.readFloat();
        }
        yVals = in.createTypedArrayList(Entry.CREATOR);
    }

    public String getHost() {
        return Host;
    }

    public void setHost(String host) {
        Host = host;
    }

    public ArrayList<Entry> getyVals() {
        return yVals;
    }

    public void setyVals(ArrayList<Entry> yVals) {
        this.yVals = yVals;
    }

    public Float getPing() {
        return ping;
    }

    public void setPing(Float ping) {
        this.ping = ping;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the host string; ping and points play no part. The argument is
        // cast without a type check, so it must be a PingInfo.
        return Host.equals(((PingInfo) obj).Host);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Host);
        if (ping == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeFloat(ping);
        }
        dest.writeTypedList(yVals);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<PingInfo> CREATOR = new Creator<PingInfo>() {
        @Override
        public PingInfo createFromParcel(Parcel in) {
            return new PingInfo(in);
        }

        @Override
        public PingInfo[] newArray(int size) {
            return new PingInfo[size];
        }
    };
}

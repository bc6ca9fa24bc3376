/*
 * Holds per-router data: MAC and SSID, download and upload totals, a time value, chart points,
 * opened and status flags, type, a seconds counter, addintotal and a DailyStats object. It travels
 * through a Parcel or Java serialization, and the Parcel constructor and writeToParcel must stay
 * in step field by field. Equality is by MAC alone.
 */
package com.prinoren.bilal.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;

public class RouterInfo implements Serializable, Parcelable {
    private String MAC;
    private String SSID;
    private ArrayList<Entry> yVals;
    private Long downloaded, time;
    private Long uploaded;
    private DailyStats stats;
    private boolean opened, status;
    private int type, seconds, addintotal;

    /**
     * Leaves every field at its Java default: objects, including yVals and stats, are null,
     * numbers are 0 and booleans are false.
     */
    RouterInfo() {
    }

    /**
     * A new router starts not opened, with status true, no points, zero seconds and time 0; stats
     * stays null until setStats is called.
     */
    RouterInfo(String MAC, String SSID, Long downloaded, Long uploaded, int type, int addintotal) {
        this.MAC = MAC;
        this.SSID = SSID;
        this.downloaded = downloaded;
        this.uploaded = uploaded;
        this.type = type;
        this.addintotal = addintotal;
        this.opened = false;
        yVals = new ArrayList<>();
        seconds = 0;
        status = true;
        time = 0L;
    }

    /**
     * Must read in the same order writeToParcel writes. That order is MAC, SSID, then three
     * nullable longs each preceded by a 0/1 flag byte, then opened, status, the entries, type,
     * seconds, addintotal and the serialized stats.
     */
    protected RouterInfo(Parcel in) {
        MAC = in.readString();
        SSID = in.readString();
        if (in.readByte() == 0) {
            downloaded = null;
        } else {
            downloaded = in.readLong();
        }
        if (in.readByte() == 0) {
            uploaded = null;
        } else {
            uploaded = in.readLong();
        }
        if (in.readByte() == 0) {
            time = null;
        } else {
            time = in.readLong();
        }
        opened = in.readByte() != 0;
        status = in.readByte() != 0;
        yVals = in.createTypedArrayList(Entry.CREATOR);
        type = in.readInt();
        seconds = in.readInt();
        addintotal = in.readInt();
        stats = (DailyStats) in.readSerializable();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(MAC);
        dest.writeString(SSID);
        // Each nullable Long is written as a flag byte, 0 for null or 1 followed by the value,
        // because Parcel has no null long.
        if (downloaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(downloaded);
        }
        if (uploaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(uploaded);
        }
        if (time == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(time);
        }
        // Booleans are written as single bytes, 1 for true.
        dest.writeByte((byte) (opened ? 1 : 0));
        dest.writeByte((byte) (status ? 1 : 0));
        dest.writeTypedList(yVals);
        dest.writeInt(type);
        dest.writeInt(seconds);
        dest.writeInt(addintotal);
        // Stats travel by Java serialization inside the parcel, so the object must be Serializable
        // for the cast on read to work; null is also carried through.
        dest.writeSerializable(stats);
    }

    public void addEntry(float x, float y) {
        yVals.add(new Entry(x, y));
    }

    /**
     * Returns the same type field as getType.
     */
    public int getPriority() {
        return type;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    public Long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(Long downloaded) {
        this.downloaded = downloaded;
    }

    public Long getUploaded() {
        return uploaded;
    }

    public void setUploaded(Long uploaded) {
        this.uploaded = uploaded;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares MAC only. The argument is cast without a type check, so it must be a
        // RouterInfo, and this MAC must be non-null.
        return MAC.equals(((RouterInfo) obj).getMAC());
    }

    public DailyStats getStats() {
        return stats;
    }

    /**
     * Zeroes the DailyStats down and up counters in place, so stats must have been set first.
     */
    public void resetStats() {
        stats.setStatsDown(0L);
        stats.setStatsUp(0L);
    }

    public void setStats(DailyStats stats) {
        this.stats = stats;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public ArrayList<Entry> getyVals() {
        return yVals;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getSeconds() {
        return seconds;
    }

    public void setSeconds(int seconds) {
        this.seconds = seconds;
    }

    /**
     * Adds one to the seconds counter on each call.
     */
    public void addSeconds() {
        this.seconds++;
    }

    public void clearEntries() {
        yVals.clear();
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public int getAddintotal() {
        return addintotal;
    }

    public void setAddintotal(int addintotal) {
        this.addintotal = addintotal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getName() {
        // Always returns the empty string.
        return "";
    }

    public static final Creator<RouterInfo> CREATOR = new Creator<RouterInfo>() {
        @Override
        public RouterInfo createFromParcel(Parcel in) {
            return new RouterInfo(in);
        }

        @Override
        public RouterInfo[] newArray(int size) {
            return new RouterInfo[size];
        }
    };
}

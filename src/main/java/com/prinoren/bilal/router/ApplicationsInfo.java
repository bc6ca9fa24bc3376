/*
 * Holds one application's traffic for a query time range, together with its chart points, so it
 * can move between Android components. The public constructor fills every field, and the Parcel
 * constructor rebuilds an object from the byte stream that writeToParcel produces. Those two
 * methods must handle the fields in the same order, because Parcel reads values by position. Each
 * nullable number goes into the stream as a presence byte, followed by the value only when that
 * byte is 1. After an object is built, callers keep its chart list through clearEntries and
 * addEntry.
 */
package com.prinoren.bilal.router;

import android.os.Parcel;
import android.os.Parcelable;

import com.github.mikephil.charting.data.Entry;

import java.io.Serializable;
import java.util.ArrayList;

public class ApplicationsInfo implements Serializable, Parcelable {
    private String name;
    private Long downloaded;
    private Long uploaded;
    private Long pdownloaded;
    private Long puploaded;
    private String uri;
    private Integer uid;
    private Boolean shown;
    private Boolean opened;
    private Long querydatestart;
    private Long querydateend;
    private ArrayList<Entry> yVals;

    /**
     * Both pdownloaded and puploaded start equal to the current totals, and shown and opened start
     * false. The chart list starts empty but not null, so clearEntries and addEntry work right
     * away. Because uid arrives as an int, it is never null on this path; only the Parcel path or
     * setUid can make it null.
     */
    ApplicationsInfo(String name, Long downloaded, Long uploaded, String uri, int uid, Long start,Long end) {
        this.name = name;
        this.downloaded = downloaded;
        this.uploaded = uploaded;
        this.uri = uri;
        this.uid = uid;
        this.shown = false;
        this.yVals = new ArrayList<Entry>();
        this.opened = false;
        this.querydatestart = start;
        this.querydateend = end;
        this.pdownloaded = downloaded;
        this.puploaded = uploaded;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. For each nullable field it
     * first reads a presence byte: 0 leaves the field null, and any other value means the next
     * long or int holds the value. For example, a downloaded value of 500 is stored as byte 1
     * followed by the long 500.
     */
    private ApplicationsInfo(Parcel in) {
        name = in.readString();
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
        uri = in.readString();
        if (in.readByte() == 0) {
            uid = null;
        } else {
            uid = in.readInt();
        }
        byte tmpShown = in.readByte();
        // Any byte other than 0 or 1 is read as false, so a written 2 comes back as false.
        shown = tmpShown == 0 ? null : tmpShown == 1;
        byte tmpOpened = in.readByte();
        opened = tmpOpened == 0 ? null : tmpOpened == 1;
        // Rebuilds the chart points with the library's Entry CREATOR. Its position after the two
        // boolean bytes must match writeToParcel.
        yVals = in.createTypedArrayList(Entry.CREATOR);
        if (in.readByte() == 0) {
            querydatestart = null;
        } else {
            querydatestart = in.readLong();
        }
        if (in.readByte() == 0) {
            querydateend = null;
        } else {
            querydateend = in.readLong();
        }
        if (in.readByte() == 0) {
            pdownloaded = null;
        } else {
            pdownloaded = in.readLong();
        }
        if (in.readByte() == 0) {
            puploaded = null;
        } else {
            puploaded = in.readLong();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the fields in the order the Parcel constructor reads them. Adding, removing or
     * reordering a write here without the same change there shifts every later read and corrupts
     * the fields that follow. The flags argument is not used.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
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
        dest.writeString(uri);
        if (uid == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeInt(uid);
        }
        // Booleans are written as 0 = null, 1 = true, 2 = false
        dest.writeByte((byte) (shown == null ? 0 : shown ? 1 : 2));
        dest.writeByte((byte) (opened == null ? 0 : opened ? 1 : 2));
        // A null list is written so that the reader gets null back, not an empty list.
        dest.writeTypedList(yVals);
        if (querydatestart == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(querydatestart);
        }
        if (querydateend == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(querydateend);
        }
        if (pdownloaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(pdownloaded);
        }
        if (puploaded == null) {
            dest.writeByte((byte) 0);
        } else {
            dest.writeByte((byte) 1);
            dest.writeLong(puploaded);
        }

    }

    /**
     * Lets Android rebuild objects, and arrays of them, from a Parcel. It delegates to the private
     * Parcel constructor.
     */
    public static final Creator<ApplicationsInfo> CREATOR = new Creator<ApplicationsInfo>() {
        @Override
        public ApplicationsInfo createFromParcel(Parcel in) {
            return new ApplicationsInfo(in);
        }

        @Override
        public ApplicationsInfo[] newArray(int size) {
            return new ApplicationsInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public Integer getUid() {
        return uid;
    }

    public void setUid(Integer uid) {
        this.uid = uid;
    }

    public Boolean getShown() {
        return shown;
    }

    public void setShown(Boolean shown) {
        this.shown = shown;
    }

    /**
     * Empties the current list in place, so other holders of the reference returned by getyVals
     * see the change too. If setyVals was given null, this and addEntry throw.
     */
    public void clearEntries() {
        this.yVals.clear();
    }

    /**
     * Appends one chart point at (x, y), using the same list that getyVals returns.
     */
    public void addEntry(float x, float y) {
        this.yVals.add(new Entry(x, y));
    }

    /**
     * Returns the live list itself, not a copy, so changes made by the caller change this object's
     * chart data.
     */
    public ArrayList<Entry> getyVals() {
        return yVals;
    }

    /**
     * Replaces the list reference. Lists returned earlier by getyVals stop tracking this object.
     */
    public void setyVals(ArrayList<Entry> yVals) {
        this.yVals = yVals;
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

    public Boolean getOpened() {
        return opened;
    }

    public void setOpened(Boolean opened) {
        this.opened = opened;
    }

    public Long getQuerydatestart() {
        return querydatestart;
    }

    public void setQuerydatestart(Long querydatestart) {
        this.querydatestart = querydatestart;
    }

    public Long getQuerydateend() {
        return querydateend;
    }

    public void setQuerydateend(Long querydateend) {
        this.querydateend = querydateend;
    }

    /**
     * Set by the constructor to the same value as downloaded, but afterwards changed only through
     * this setter.
     */
    public Long getPdownloaded() {
        return pdownloaded;
    }

    public void setPdownloaded(Long pdownloaded) {
        this.pdownloaded = pdownloaded;
    }

    public Long getPuploaded() {
        return puploaded;
    }

    public void setPuploaded(Long puploaded) {
        this.puploaded = puploaded;
    }
}

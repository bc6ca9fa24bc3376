package com.prinoren.bilal.router;

import android.os.Parcel;

/**
 * A section header in the devices list, shown by ConnectedDevicesRecycler's header row. Its
 * priority, which sorts it above its devices, is held as its type. Headers are equal by name, which
 * RouterInfo.equals compares as the MAC.
 */
public class Headers extends RouterInfo {
    private String name;

    Headers(String name, int priority) {
        super(name, name, 0L, 0L, priority, 0);
        this.name = name;
    }

    private Headers(Parcel in) {
        super(in);
        name = getMAC();
    }

    @Override
    public String getName() {
        return name;
    }

    public static final Creator<Headers> CREATOR = new Creator<Headers>() {
        @Override
        public Headers createFromParcel(Parcel in) {
            return new Headers(in);
        }

        @Override
        public Headers[] newArray(int size) {
            return new Headers[size];
        }
    };
}

/*
 * Stores one device record, serializable: its ID, display name, the download and upload indexes,
 * and a found flag. The flag starts false on construction and changes only through setFound; every
 * other field is set by the constructor and changed through plain setters.
 */
package com.prinoren.bilal.router;

import java.io.Serializable;

public class RouterDevices implements Serializable {
    private String ID;
    private String name;
    private int downindex, upindex;
    private boolean found;

    RouterDevices(String ID, String name, int downindex, int upindex) {
        this.ID = ID;
        this.name = name;
        this.downindex = downindex;
        this.upindex = upindex;
        found = false;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDownindex() {
        return downindex;
    }

    public void setDownindex(int downindex) {
        this.downindex = downindex;
    }

    public int getUpindex() {
        return upindex;
    }

    public void setUpindex(int upindex) {
        this.upindex = upindex;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }
}

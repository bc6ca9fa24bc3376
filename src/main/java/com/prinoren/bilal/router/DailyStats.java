/*
 * Holds one device's upload and download totals for a date, keyed by its MAC string, as a
 * Serializable record. The constructor sets all fields, and the totals are nullable Long objects.
 */
package com.prinoren.bilal.router;

import java.io.Serializable;
import java.util.Date;

public class DailyStats implements Serializable {
    private String MAC;
    private Date date;
    private Long StatsUp, StatsDown;

    DailyStats(String MAC, Long statsUp, Long statsDown, Date date) {
        this.MAC = MAC;
        this.StatsUp = statsUp;
        this.StatsDown = statsDown;
        this.date = date;
    }

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public Long getStatsUp() {
        return StatsUp;
    }

    public void setStatsUp(Long statsUp) {
        StatsUp = statsUp;
    }

    public Long getStatsDown() {
        return StatsDown;
    }

    public void setStatsDown(Long statsDown) {
        StatsDown = statsDown;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Two entries with the same MAC are equal whatever their dates or totals, so a set treats one
     * device's days as a single entry.
     */
    @Override
    public boolean equals(Object obj) {
        return MAC.equals(((DailyStats)obj).getMAC());
    }

    // Equal entries must hash alike, so this also goes by the MAC alone.
    @Override
    public int hashCode() {
        return MAC.hashCode();
    }
}

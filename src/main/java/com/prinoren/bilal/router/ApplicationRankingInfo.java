/*
 * Holds one application's downloaded and uploaded byte totals, keyed by an integer uid, as a
 * mutable Serializable record. The constructor is package-private, so only code in this package
 * creates instances, but any caller can change the fields through the setters.
 */
package com.prinoren.bilal.router;

import java.io.Serializable;

public class ApplicationRankingInfo implements Serializable {

    private Long downloaded;
    private Long uploaded;
    private int uid;

    ApplicationRankingInfo(int uid, Long downloaded, Long uploaded) {
        this.uid = uid;
        this.downloaded = downloaded;
        this.uploaded = uploaded;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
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

}

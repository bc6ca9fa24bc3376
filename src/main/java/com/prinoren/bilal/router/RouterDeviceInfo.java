package com.prinoren.bilal.router;

/**
 * One cell of a router table row in the Configuration dialog: its text (or, once watched, its
 * latest count), whether it is text, and whether it is chosen as the key, download or upload.
 */
public class RouterDeviceInfo {
    private String name;
    private boolean download, upload, text, key;

    RouterDeviceInfo(String name, boolean download, boolean upload, boolean text, boolean key) {
        this.name = name;
        this.download = download;
        this.upload = upload;
        this.text = text;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDownload() {
        return download;
    }

    public void setDownload(boolean download) {
        this.download = download;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public boolean isText() {
        return text;
    }

    public void setText(boolean text) {
        this.text = text;
    }

    public boolean isKey() {
        return key;
    }

    public void setKey(boolean key) {
        this.key = key;
    }
}

// Plain stand-in for the picture selector library's picked item (version 2 is not served).
package com.luck.picture.lib.entity;

public class LocalMedia {
    private final String path;
    private final long size;
    private String compressPath;

    public LocalMedia(String path, long size) {
        this.path = path;
        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public long getSize() {
        return size;
    }

    /** The copy readable on Android 10 and later: the picked file itself here. */
    public String getAndroidQToPath() {
        return path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }
}

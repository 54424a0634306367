/*
 * Describes one file to download. size is left out of equals and hashCode, which both use the same
 * three fields, so entries differing only in size count as one wherever duplicates are dropped.
 */
package com.pelbelor.unipluginZHLAndroid.entity;

import java.util.Objects;

/**
 * 一个要下载的资源；类型、id 与 url 相同即为同一资源
 */
public class ResourceFileEn {
    public long id;
    public String url;
    public long size;
    public int type;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ResourceFileEn)) return false;
        ResourceFileEn that = (ResourceFileEn) o;
        return id == that.id && type == that.type && Objects.equals(url, that.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id, url);
    }
}

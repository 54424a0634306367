/*
 * Tracks the live progress and state of downloads, one object per id, in a static concurrent map
 * any thread can read. Creating an object registers it at once. A later object for the same id
 * replaces the earlier one, and release removes the entry, after which getByBookId returns null.
 */
package com.pelbelor.unipluginZHLAndroid.download;

import com.pelbelor.unipluginZHLAndroid.eventbus.DownEvent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 每个下载 id 当前的下载状态，按 id 保存在静态表中
 */
public class CurrentDownState {
    private static final Map<Integer, CurrentDownState> states = new ConcurrentHashMap<>();

    private int bookId;
    private int progress;
    private DownEvent.EventType state;
    private long downloadSize;
    private long totalSize;

    public CurrentDownState(int bookId, int progress) {
        this.progress = progress;
        // Progress is set before registration, so the entry is published with its starting
        // progress. state stays null until setState is called.
        setCurrentDownState(bookId);
    }

    /**
     * 将本状态记为该 id 的当前状态
     */
    public void setCurrentDownState(int bookId) {
        this.bookId = bookId;
        // Any entry under a previous id is left in place.
        states.put(bookId, this);
    }

    public static CurrentDownState getByBookId(int bookId) {
        return states.get(bookId);
    }

    public static void releaseDownloadStateById(int bookId) {
        states.remove(bookId);
    }

    public int getBookId() {
        return bookId;
    }

    public DownEvent.EventType getState() {
        return state;
    }

    public void setState(DownEvent.EventType state) {
        this.state = state;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setDownLoadSizeInfo(long downloadSize, long totalSize) {
        this.downloadSize = downloadSize;
        this.totalSize = totalSize;
    }
}

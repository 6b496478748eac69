/*
 * A plain mutable record of one cached audio file, whose fields AudioCacheMap changes under its
 * own lock.
 */
package com.zendatia.berywambeatbox;

/**
 * One item of an {@link AudioCacheMap}: the name of its file in the cache directory, its status,
 * its download progress and whether its file is kept.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /** Empty until a file name is assigned. */
    public String name = "";
    /**
     * Stays READY until a status is set.
     */
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    public boolean kept;

    /**
     * What an unknown key gives: a new item, so that changes to it reach no map.
     */
    public static CacheItem empty() {
        // A new instance each call, so no caller can change a shared default.
        return new CacheItem();
    }
}

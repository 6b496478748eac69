/*
 * Groups the listener types through which an AudioCacheMap reports its events.
 */
package com.zendatia.berywambeatbox;

import com.zendatia.berywambeatbox.CacheItem.CacheStatus;

/**
 * Implemented by the components that follow the events of an {@link AudioCacheMap}.
 */
public interface CacheEventListener {

    /**
     * AudioCacheMap.setStatus calls onStatusChanged after each status change, outside the map's
     * lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheStatus status);
    }
}

/*
 * Lists the operations a bound caller uses to request downloads and to query or change cache
 * records by URI.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.PendingIntent;

/**
 * What a bound caller can ask of the audio cache service.
 */
public interface CacheManager {
    /**
     * AudioCacheMap calls this from setStatus only when an item's status actually changes.
     */
    interface ItemStatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    String getCachePath();

    boolean isItemCached(String url);

    boolean hasItem(String url);

    CacheItem getItem(String id);

    void setItemPinned(String uri, boolean pin);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemStatus(String uri, int totalBytes, CacheItem.Status status);

    String getItemName(String id);

    String getItemPath(String id);

    void setItemProgress(String id, int totalBytes);
}

package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

/**
 * One cached sound, kept in an {@link AudioCacheMap} under its key, the sound's URI.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String key = "";
    /** Name of the local copy in the map's directory; empty until a download is started. */
    String fileName = "";
    Status status = Status.READY;
    /** A pinned item is never evicted when the map is full. */
    boolean pinned;
    int size;
    int progress;

    static CacheItem createEmpty() {
        return new CacheItem();
    }
}

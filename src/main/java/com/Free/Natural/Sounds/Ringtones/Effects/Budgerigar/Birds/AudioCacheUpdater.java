/*
 * On each SET_DOWNLOADED request, updates the cache map for a named file and writes it back. It
 * uses the registered map when there is one and otherwise rebuilds one from the saved file, then
 * broadcasts the outcome.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the one loaded: action SET_DOWNLOADED
 * marks KEY downloaded and pinned at PATH in the cache AUDIO_CACHE_FILENAME and saves that file.
 * Broadcasts SAVED, ERROR or CANCELLED with the extras of its start intent.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 3;
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, and a null intent, is dropped without a broadcast.
        if (intent == null || !"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                final File file = getFileStreamPath(filename);
                // A registered map is changed in place, so other users of the map see the update
                // and its status listener hears the DOWNLOADED change.
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
                    // If there is no saved file, the update starts from an empty map.
                    if (file.exists()) {
                        map.read(file);
                    }
                }
                // Only the last path segment is kept, because getPath joins it with the map's
                // directory.
                map.setFileName(key, new File(path).getName());
                // Pinning keeps this record from being evicted when other items are added later.
                map.setPinned(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                // The file is written whether or not the map was registered. A read failure above
                // skips the write and leaves the result at ERROR.
                map.write(file);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(BROADCAST + result, intent));
    }
}

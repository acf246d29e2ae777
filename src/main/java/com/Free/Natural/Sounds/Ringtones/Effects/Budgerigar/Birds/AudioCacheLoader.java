/*
 * Reads a saved cache file into a fresh AudioCacheMap on the service's worker thread. The map goes
 * to AudioCacheService.putCacheMap only when the read succeeded and the service was not destroyed
 * in the meantime, and the outcome is reported by local broadcast.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's file FILENAME into a new cache map and registers it under that name. Broadcasts
 * LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.";
    /**
     * Set by onDestroy on the main thread and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
        // The map has no delete listener, so files removed by evictions during the read are not
        // reported to anyone.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        String result;
        try {
            map.read(getFileStreamPath(filename));
            // Checked only after the whole file is read, so a destroy during the read still throws
            // the parsed map away.
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            // Opening a missing file lands here and not in the IOException branch, because this
            // narrower catch comes first.
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // FileDownloader.result copies every extra of the start intent, so the broadcast carries
        // FILENAME and anything else the caller added.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(BROADCAST + result, intent));
    }
}

/*
 * Writes a registered cache map to the app's private file of the same name while running as a
 * foreground service. It then reports the result by a local broadcast that carries the start
 * intent's extras.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name, and broadcasts
 * SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 2;
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must enter the foreground; it uses the
     * audio cache's notification channel.
     */
    static void startInForeground(Service service, int id) {
        // Only a small icon is set. The notification is posted under the id passed in, which is 2
        // here and 3 in AudioCacheUpdater.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, before the intent is queued for
        // onHandleIntent.
        startInForeground(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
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
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // ERROR remains when no map is registered under the name or when writing throws.
        String result = "ERROR";
        // Checked once before writing, so a destroy during the write does not change the result.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.write(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                FileDownloader.result(BROADCAST + result, intent));
    }
}

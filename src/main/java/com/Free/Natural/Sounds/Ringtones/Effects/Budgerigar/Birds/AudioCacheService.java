/*
 * Runs as an Android Service that keeps an in-memory AudioCacheMap of audio items. It starts the
 * FileDownloader, AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater services, listens for
 * their local broadcasts, turns them into cache changes and re-sends them as AudioCache
 * broadcasts. Commands arrive as onStartCommand actions or, through the LocalBinder returned on
 * bind, as the CacheManager methods, and both act on currentMap. Each download that really starts
 * raises activeDownloads and puts the service in the foreground with a progress notification. The
 * receivers that see that download finish, cancel or fail remove it from pendingDownloads and
 * lower the count, and at zero they save unsaved changes and leave the foreground. Loads and saves
 * are each guarded by a file name field so the same file is not started twice, and a static
 * registry maps cache file names to AudioCacheMap instances.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service that downloads and caches audio files.
 */
public class AudioCacheService extends Service implements CacheManager {
	// A system notification is used when a download has started.
	
	LocalBroadcastManager localBroadcastManager;
	/**
	 * The four receivers are created and registered in onCreate only while their field is null,
	 * and onDestroy unregisters them and sets the fields back to null.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the cache file the saver was last started for, or empty when no save is outstanding.
     * startSaver refuses a second start for the same name, and AudioCacheSaverReceiver only acts
     * on broadcasts whose FILENAME equals this value.
     */
    private String savingFileName;
    /**
     * Name of the cache file the loader was last started for, or empty when none is outstanding.
     * loadCache drops a repeat request for it, and the loader receiver matches its results against
     * it.
     */
    private String loadingFileName;
    /**
     * Set to the current time on every item status change and after a load or merge completes.
     * hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. Both times start at 0, so a fresh
     * service reports no unsaved changes until something changes.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    /**
     * Created lazily by getNotificationBuilder and then shared, so every progress update rebuilds
     * the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Static registry from cache file name to map, shared by every instance of the service.
     * putCacheMap creates it on first use as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Replaced by switchCache or by a merge, and set to null in onDestroy, which is why the
     * CacheManager methods check it for null.
     */
    AudioCacheMap currentMap;  // currently active cache
    /**
     * Copied into each download intent so that later downloader broadcasts can be matched to the
     * cache that was current when the download started.
     */
    String currentFileName = ""; // name of audio file cache currently loaded
    private String queuedLoadFileName = ""; // file to load when controller finishes saving
    /**
     * Raised only by startDownloadForeground and lowered by the receivers; it is clamped at zero
     * when a result would take it below.
     */
    private int activeDownloads; // number of active downloads so we know when to stop foreground service
    /**
     * Created lazily by addPending as an ArraySet and reset to null whenever it becomes empty, so
     * null means nothing is pending. isPending accepts the null set.
     */
    private Set<String> pendingDownloads; // downloads that have started but not yet completed
    /**
     * Optional outside listener. itemStatusListener forwards each status change to it after
     * broadcasting.
     */
    private CacheManager.ItemStatusListener statusListener;

    /**
     * Field initializers, including mapListener, run before this body, so the empty starting map
     * already gets a working listener. onCreate attaches the status listener later.
     */
    public AudioCacheService() {
        // start with an empty cache until one is loaded
        currentMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);
    }
    
    /**
     * Handles results from AudioCacheUpdater, which this service starts for downloads that belong
     * to a cache other than the current one. For SAVED, CANCELLED and ERROR it ignores a missing
     * or empty key. When the key is pending it removes it, lowers activeDownloads and at zero
     * saves and leaves the foreground. SAVED also fires the autoplay PendingIntent and broadcasts
     * DOWNLOADED even when the key was not pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // listen for downloaded updates
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                // get the download params
                final String key = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.KEY");
                // A missing or empty key cannot be matched to a pending download, so the broadcast
                // is ignored.
                if (key == null || key.length() == 0) {
                    // no key
                    return;
                }
                final String filepath = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.PATH");

                final boolean autoplay = intent.getBooleanExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY", false);
                if (autoplay) {
                    final PendingIntent pending =
                            intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY_INTENT");
                    if (pending != null) {
                        // A cancelled PendingIntent is swallowed so the pending bookkeeping below
                        // still runs.
                        try {
                            pending.send();
                        } catch (PendingIntent.CanceledException ignored) {
                        }
                    }
                }
                // decrement number of active downloads
                boolean inactive = (!isPending(key));
                // Only a key this service is still tracking counts toward activeDownloads. An
                // untracked key skips the counter, so a result that was already settled cannot
                // lower it a second time.
                if (!inactive) {
                    // no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            // Putting the empty set back to null keeps the rule that null means
                            // nothing is pending, which isPending and addPending rely on.
                            pendingDownloads = null;
                        }
                    }
                    // broadcast the download results to anyone
                    broadcastDownloaded(key, filepath);
                    // now check for shutdown
                    activeDownloads--;
                    // Example: with activeDownloads at 1, this result brings it to 0, so unsaved
                    // changes go to the saver before stopForeground(true) removes the
                    // notification. With two downloads running, the first result only brings the
                    // count to 1 and the service stays in the foreground.
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // flush cache (first save changes)
                        saveIfChanged();
                        stopForeground(true);
                    }
                    // Return here so the untracked path below does not broadcast DOWNLOADED a
                    // second time.
                    return;
                }
                // else currently not downloading, just broadcast the download
                broadcastDownloaded(key, filepath);

            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get the download params
                final String key = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.KEY");
                if (key == null || key.length() == 0) {
                    return;
                }
                // decrement number of active downloads
                boolean active = isPending(key);
                // Unlike SAVED, a cancel for a key that is not pending changes nothing and sends
                // no broadcast.
                if (active) {
                    // no longer pending
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    // now check for shutdown
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // flush cache (first save changes)
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

            } else if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.KEY");
                if (key != null && key.length() > 0) {
                    // decrement number of active downloads
                    boolean active = isPending(key);
                    // No error broadcast is sent from this receiver; only the pending state and
                    // the count are settled.
                    if (active) {
                        // no longer pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // now check for shutdown
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // flush cache (first save changes)
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
	/**
	 * Handles FileDownloader broadcasts for DOWNLOADING, DOWNLOADED, PROGRESS, CANCELLED and
	 * ERROR. A broadcast belongs to this cache when its AUDIO_CACHE_FILENAME equals
	 * currentFileName or when currentMap already holds the key. Matched events update the item
	 * status and are re-sent as AudioCache broadcasts. Terminal events settle pendingDownloads and
	 * activeDownloads.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver	{
		@Override
		public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // is this broadcast for the audio cache?
            final String audioCacheFilename = intent.getStringExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUDIO_CACHE_FILENAME");
            // active is false when the extra is missing. Example: a download started while cache
            // "a" was current reports "a". After a switch to "b" it matches only if "b" also holds
            // the key.
            boolean active = audioCacheFilename != null &&
                    audioCacheFilename.equals(currentFileName);

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
                // The item is marked DOWNLOADING and the key is tracked as pending.
                // activeDownloads is not touched because download() already counted this start,
                // and adding a key the set already holds leaves it unchanged.
                if (key != null && key.length() > 0 && (active || currentMap.hasItem(key)))
                {
                    final String filepath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH");
                    
                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADING);
                    addPending(key);
                    
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI", key);
                    downloadingIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH", filepath);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
	
			// DOWNLOADED does two independent things. It updates currentMap when the key belongs
			// to it, and it forwards the result to AudioCacheUpdater when the cache file is not
			// current, so one broadcast can do both.
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
				if (key != null && key.length() > 0)
				{
					if (active || currentMap.hasItem(key))
					{
						final String filepath = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH");
						
						// Pin the finished item and mark it DOWNLOADED in the current map before
						// any listener is told.
						currentMap.setPinned(key, true);
	                    currentMap.setStatus(key, CacheItem.Status.DOWNLOADED);
						
				        final boolean autoplay = intent.getBooleanExtra(
	                            "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY", false);
				        if (autoplay)
				        {
				            final PendingIntent pending = intent.getParcelableExtra(
		                            "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY_INTENT");
				            if (pending != null) {
				                try {
	                                pending.send();
	                            } catch (PendingIntent.CanceledException ignored) {
	                            }
				            }
				        }

	                    // counted must be read before the key is removed below. Otherwise
	                    // isPending would already be false and the count would never drop for a
	                    // download that was only pending.
	                    boolean counted = (active || isPending(key));
	                    // no longer pending
	                    if (pendingDownloads != null) {
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty()) {
	                            pendingDownloads = null;
	                        }
	                    }
					    broadcastDownloaded(key, filepath);

						// if pending or currently active then check for shutdown
						if (counted) {
						    // Same shutdown rule as the other terminal events: at zero, hand
						    // unsaved changes to the saver, then leave the foreground.
						    activeDownloads--;
						    if (activeDownloads <= 0) {
						        // shutdown the service
						        activeDownloads = 0;
						
						        // flush cache (first save changes)
						        saveIfChanged();
						        stopForeground(true);
						    }
						}
					}
                    // For a cache other than the current one the in-memory map is not updated
                    // here. Instead a foreground AudioCacheUpdater is started with the original
                    // extras plus the cache file name, KEY and PATH.
                    if (!active) {
                        // get pathname
                        final String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH");
                        // All three strings must be non-empty. A download started while
                        // currentFileName was empty carries an empty AUDIO_CACHE_FILENAME and is
                        // not forwarded.
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() &&
                                path != null && !path.isEmpty()) {
                            // let a background service store the item in cache
                            Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // propagate necessary extras
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            // put audio cache filename in the intent for checking at the updater
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUDIO_CACHE_FILENAME",
                                    audioCacheFilename);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.KEY", key);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.PATH", path);
                            // ContextCompat calls startForegroundService on Android O and later
                            // and startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this,
                                    updaterIntent);
                        }
                    }
				}
				return;
			}

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.PROGRESS".equals(action))
            {
				final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
				// Progress only updates the notification. It changes neither the item status nor
				// the counters.
				if (key != null && key.length() > 0 && (active || currentMap.hasItem(key)))
				{
                    long progressBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TOTAL_BYTES", 0);
                    final String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH");

                    // The notification text is the last path segment. "/data/sounds/song.mp3"
                    // gives "song.mp3", a path with only backslashes such as "a\b.ogg" gives
                    // "b.ogg", and a path with neither separator is used whole. A null path leaves
                    // the text empty.
                    String label = "";
                    if (path != null)
                    {
                        label = path;
                        final char slash = '/';
                        final char backslash = '\\';
                        int index;
                        index = path.lastIndexOf(slash);
                        // Backslashes are searched only when no forward slash exists, so a path
                        // with both kinds splits at the last "/".
                        if (index < 0) {
                            index = path.lastIndexOf(backslash);
                        }
                        if (index >= 0) {
                            label = path.substring(index + 1);
                        }
                    }
                    // The shared builder is reused so each update replaces the same notification.
                    // Both byte counts are cast to int for setProgress.
                    Notification notification =
                            getNotificationBuilder()
                                    .setContentText(label)
                                    .setProgress((int)(totalBytes), (int)(progressBytes), false)
                                    .build();

                    // Posts under the same id passed to startForeground, so the foreground
                    // notification itself shows the progress.
                    notificationManager.notify(R.id.audio_download_notification, notification);
				}
				return;
			}

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.CANCELLED".equals(action))
            {
				final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (active || currentMap.hasItem(key)))
				{
                    // The status becomes CANCELLED for any matched key, but only a key from the
                    // current cache or a pending key settles the counters.
                    currentMap.setStatus(key, CacheItem.Status.CANCELLED);
                    if (active || isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // now check for shutdown
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
    
                            // flush cache (first save changes)
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
				return;
			}
	
			if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
				if (key != null && key.length() > 0 && (active || currentMap.hasItem(key)))
				{
                    // With a message, the ERROR broadcast carries it under FILE. Without one,
                    // broadcastError sends an empty FILE. The key is included in neither case.
                    currentMap.setStatus(key, CacheItem.Status.ERROR);
                    final String errorMessage =
                            intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILE", errorMessage);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
					if (active || isPending(key)) {
					    if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // now check for shutdown
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
    
                            // flush cache (first save changes)
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
				}
				return;
			}
		}
	}
	
	/**
	 * Reacts to the outcome of the save started by startSaver and acts only on broadcasts whose
	 * FILENAME equals savingFileName. SAVED records lastSaveTime and re-sends SAVED; CANCELLED and
	 * ERROR send their own AudioCache broadcasts. Each outcome then clears savingFileName and
	 * starts any queued load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
        // listen for saver broadcasts
		@Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                final String filename = intent.getStringExtra(
                		"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName))
                {
                    // Stamping lastSaveTime makes hasUnsavedChanges false until the next change.
                    // Example: change at 5000 ms, save confirmed at 5200 ms, and 5000 > 5200 is
                    // false.
                    lastSaveTime = System.currentTimeMillis();
                    
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);

                    // Cleared before the queued load so that startSaver accepts this file name
                    // again.
                    savingFileName = "";

                    // If loadCache returns early because that file is already loading, the reset
                    // after it still clears the queue.
                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // we have a load file queued
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(
                		"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // we have a load file queued
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                final String filename = intent.getStringExtra(
                		"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";

                    if (queuedLoadFileName != null && queuedLoadFileName.length() > 0) {
                        // we have a load file queued
                        loadCache(queuedLoadFileName);
                        queuedLoadFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Reacts to AudioCacheLoader results. A LOADED broadcast either completes a merge-and-delete
     * of another cache file or completes a normal load, which makes that file current through
     * switchCache. CANCELLED, FILE_NOT_FOUND and ERROR only matter for the file in
     * loadingFileName, except that FILE_NOT_FOUND during a merge is recorded in preferences.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        // listen for loader broadcasts
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                final String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");

                if (filename != null && filename.length() > 0)
                {
                    // With MERGE_AND_DELETE, the loaded map takes in the current map's items and
                    // replaces it under currentFileName, and the loaded file is then removed.
                    final boolean mergeThenDelete = intent.getBooleanExtra(
                    		"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.MERGE_AND_DELETE", false);

                    if (mergeThenDelete)
                    {
                        boolean deleted = false;

                        // get the cache and merge with the cache being deleted
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                // The listeners are pointed at this service first, so deletes and
                                // status changes from the adopted map report here.
                                map.mapListener = mapListener;
                                map.statusListener = itemStatusListener;

                                // merge our cache into the deleted cache so
                                // the active downloads and their status is updated
                                if (map != currentMap && currentMap != null) {
                                    map.merge(currentMap);
                                }
                                currentMap = map;
                                // putCacheMap ignores an empty name, so with no current file the
                                // merged map becomes current but is not registered.
                                AudioCacheService.putCacheMap(currentFileName, currentMap);
                                // delete the file in a background thread
                                File file = getFileStreamPath(filename);
                                final String pathname = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is not used; the cache has already been
                                    // switched whatever the outcome.
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                            // nothing to do once the merged file is gone
                                        }
                                    }).execute(pathname);
                                }
                                // Sets the notfound_ preference flag for the merged file, the same
                                // flag a FILE_NOT_FOUND during a merge sets.
                                markNotFound(AudioCacheService.this, filename);
                                if (cacheMaps != null)
                                {
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        // broadcast that we are done merging and have deleted
                        if (deleted) {
                            // Only a completed merge stamps lastChangeTime and broadcasts LOADED
                            // with the merged file's name. When no map was registered under that
                            // name, the broadcast ends silently.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }

                        return;
                    }
                    else if (filename.equals(currentFileName) || filename.equals(loadingFileName))
                    {
                    	// A LOADED broadcast without merging is acted on for the current file name
                    	// or the file this service is loading, which then becomes current. Any
                    	// other name is ignored. The merge keeps downloads tracked in the map
                    	// being replaced, but only when a registered map exists.
                    	switchCache(filename, true);
                    	
                        // clear a queued file if its the one we loaded
                    	if (filename.equals(queuedLoadFileName))
                    	{
                    		queuedLoadFileName = "";
                    	}
                        // record change time
                    	lastChangeTime = System.currentTimeMillis();
                        
                        // broadcast that we are done loading
                        broadcastLoaded(filename);

                        // clear loading file name
                        loadingFileName = "";
                    }
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                final String filename = intent.getStringExtra(
                        "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
                
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastCancelled(filename);
                    
                    // clear loading file name
                    loadingFileName = "";
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                final String filename = intent.getStringExtra(
                		"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
                
                // merging is read before any name check because FILE_NOT_FOUND during a merge is
                // handled regardless of loadingFileName.
                final boolean merging = 
            			intent.getBooleanExtra(
    						"com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.MERGE_AND_DELETE",false);
                
                if (merging)
                {
                	// remember so we don't try again
                	markNotFound(AudioCacheService.this, filename);
                	
                	return;
                }
                
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    
                    // clear loading file name
                    loadingFileName = "";
                }
                return;
            }

            if ("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
            	final String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
            	final boolean merging = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.MERGE_AND_DELETE", false);

            	// An error while loading a file for a merge is dropped without a broadcast and
            	// leaves loadingFileName unchanged.
            	if (merging)
                {
                    // there was an error, just return
                    return;
                }
                
                if (filename != null && filename.equals(loadingFileName))
                {
                    broadcastError();
                    
                    // clear loading file name
                    loadingFileName = "";
                }
                return;
            }
        }
    }
	
	/**
	 * Fixed item capacity passed to every AudioCacheMap this service creates.
	 */
	static int getCacheCapacity()
	{
		return 1024;
	}

	// listeners to handle cache changes
	private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
		// Receives the outcome of deleting an item's file from the map. Failure sends ERROR with a
		// localized message naming the path; success sends DELETED with the key and path.
		@Override
		public void onDeleteResult(String key, String pathname, boolean success)
		{
			if (!success)
			{
				// notify of error
				broadcastErrorFor(key, getString(R.string.unable_to_delete_file, 
						pathname));
				
				return;
			}
			
			// broadcast that item has been deleted
			broadcastDeleted(key, pathname);
		}
	};
	
	/**
	 * Attached to whichever map is current. Each item status change counts as unsaved by updating
	 * lastChangeTime, is broadcast as STATUS_CHANGE with the status name under STATUS and the key
	 * under FILE, and is then passed to statusListener if one is set.
	 */
	private CacheManager.ItemStatusListener itemStatusListener =
			new CacheManager.ItemStatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
	        lastChangeTime = System.currentTimeMillis();
	        
            // broadcast that status of item has changed
            Intent intent = new Intent();
            intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.STATUS", status.name());
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            
            // notify any registered listener
            if (statusListener != null) {
            	statusListener.onStatusChanged(key, status);
            }
		}
	};
	
	/**
	 * Writes the boolean notfound_ plus the file name into the private "AudioCacheService"
	 * preferences. apply commits asynchronously. Null or empty names are ignored, and the method
	 * is static and takes a Context so it needs no service fields.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename != null && !filename.isEmpty()) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
					MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}
	
    /**
     * Returns a new LocalBinder around this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, notification channel and current map before registering
     * receivers, because the receivers and listeners use them. The "audio_cache" channel id
     * matches getNotificationBuilder; the channel is low importance, hidden on the lock screen,
     * and has no badge, lights or vibration. Each receiver is created only when its field is null,
     * and savingFileName and loadingFileName start empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        
        // create local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // save the system notification manager
        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // need to create notification channel for Android O and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced with a fresh one that can hold items and take
        // this service's listener.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);
        }
        currentMap.statusListener = itemStatusListener;

        // let a background service download the sounds to our local cache
        if (downloaderReceiver == null) {
            // listen for broadcasts from the audio cache downloader
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            // listen for broadcasts from the background service that saves the cache
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            // listen for broadcasts from the sounds loader background service
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        
        if (updaterReceiver == null) {
            // listen for broadcasts from the cache updater background service
            IntentFilter filter = new IntentFilter(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers first so no further results change state. It then hands unsaved
     * changes to the saver while currentMap is still set, and finally detaches the listeners, so a
     * map kept in the static registry no longer calls into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cached data
        saveIfChanged();

        // release listeners that may reference us before releasing currentMap
        if (currentMap != null ) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        
        currentMap = null;
        
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    /**
     * Registers the map under fileName, or removes the entry when cache is null. A null or empty
     * name is ignored, and the registry is created on first use.
     */
    static public void putCacheMap(String fileName, AudioCacheMap cache) {
    	if (fileName != null && fileName.length() > 0) {
	        if (cacheMaps == null) {
	            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
	        }
	        if (cacheMaps != null) {
	            if (cache != null) {
	                cacheMaps.put(fileName, cache);
	            } else {
	            	cacheMaps.remove(fileName);
	            }
	        }
    	}
    }
    
    /**
     * Returns null for a null or empty name, before any map has been registered, or when no map
     * has that name.
     */
    static public AudioCacheMap getCacheMap(String fileName) {
		return (fileName != null && fileName.length() > 0 && cacheMaps != null) ?
				cacheMaps.get(fileName) : null;
	}

    /**
     * Make sure there's a cache for this filename then load it into memory.
     */
	final void switchCache(String filename, boolean merge)
	{
        // An unregistered name gets a new empty map, which is registered and then filled by
        // starting the loader. The loader's LOADED broadcast for that name re-enters switchCache
        // and then finds the registered map.
        AudioCacheMap cache = AudioCacheService.getCacheMap(filename);
        // create the new cache if it does not exist
        if (cache == null) {
            currentMap = new AudioCacheMap(AudioCacheService.getCacheCapacity(), mapListener);
            currentMap.statusListener = itemStatusListener;
            AudioCacheService.putCacheMap(filename, currentMap);
            loadCache(filename);
        } else {
            cache.mapListener = mapListener;
            cache.statusListener = itemStatusListener;

            // With merge set, the outgoing map's items are merged into the target; merging a map
            // into itself is skipped.
            if (merge && currentMap != null) {
                // merge current cache items into cache we're switching to
                // so we don't lose downloads in progress
                if (cache != currentMap) {
                    cache.merge(currentMap);
                }
            }
            currentMap = cache;
        }
        // currentFileName is updated after currentMap, so once this returns both describe the same
        // cache.
        currentFileName = filename;
    }
		
    
	/**
	 * Built once and then reused. Callers overwrite the content text and progress on the shared
	 * builder before calling build, and the "audio_cache" channel is the one created in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
					"audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory("service")
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

    /**
     * Saves the current map under the given name; startSaver drops a null or empty name.
     */
    final void save(String fileName) {
    	startSaver(fileName, currentMap);
    }
    
    /**
     * Always targets currentFileName, so nothing is saved while no cache file is current.
     */
    private void saveIfChanged() {
        // save the sounds cache if changed since last save
        if (hasUnsavedChanges()) {
            // start saving current state of cache
            startSaver(currentFileName, currentMap);
        }
	}

	/**
	 * Example: lastChangeTime 2000 and lastSaveTime 1500 gives true. Equal times give false, which
	 * is the case when both are still 0.
	 */
	private boolean hasUnsavedChanges() {
		return (lastChangeTime > lastSaveTime);
	}

    /**
     * Registers the map under fileName before starting AudioCacheSaver with only that name in the
     * intent. savingFileName blocks a second start for the same file until the saver receiver
     * clears it. A different name replaces it, and the receiver then matches only the newer one.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() == 0 ||
        		cache == null) {
            return;
        }
        if (fileName.equals(savingFileName)) {
            // already saving
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        AudioCacheService.putCacheMap(fileName, cache);
        
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME", fileName);

        // we use this to prevent starting the same saver more than once
        savingFileName = fileName;

        // AudioCacheSaver is started through ContextCompat as a foreground service on newer
        // Android versions.
        ContextCompat.startForegroundService(this, intent);
    }
    
    /**
     * Starts AudioCacheLoader unless filename is empty or already loading. loadingFileName is set
     * before startService so a repeat call in between is dropped, and the loader receiver clears
     * it. A matching queued load is cleared because it is now running.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() == 0) {
            return;
        }
        if (filename.equals(loadingFileName)) {
            // already loading
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME", filename);

        // we use this to prevent starting the same loader more than once
        loadingFileName = filename;

        // Unlike the saver and updater, the loader is started with plain startService.
        startService(intent);

        if (filename.equals(queuedLoadFileName)) {
            queuedLoadFileName = "";
        }
    }

	/**
	 * Returning true asks Android to call onRebind when clients bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
	    // unbound
	    return true;
	}

    /**
     * Dispatches on the intent action. START only starts the service, SAVE_CACHE and LOAD_CACHE
     * fall back to currentFileName when no FILENAME is given, and DOWNLOAD and DELETE act on
     * FROM_URI. START_NOT_STICKY means a killed service is not restarted until a new start intent
     * arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.SAVE_CACHE")) {
            // save the audio cache
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");

            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                // use current filename if none specified
                filename = currentFileName;
            }

            final boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the cache is saved unconditionally. With it true, a
            // change at 3000 ms and a last save at 3000 ms skips the save.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                save(filename);
            }

        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.LOAD_CACHE")) {
            // load the audio cache indicated by filename, or the current one if no
            // filename is specified
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadCache(filename);

        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY_INTENT");
            // The caller's overwrite flag decides whether a cached copy whose file exists is
            // fetched again.
            download(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.action.DELETE")) {
            // delete audio URI from cache and if deleted, also the copy from disk
            String uri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI");
            deleteItem(uri);
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Announces that a cache file finished loading or merging.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE and no ERROR_MESSAGE, unlike broadcastErrorFor.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILE", ""); // no message
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the item key in FILE and the text in ERROR_MESSAGE; used when deleting an item's file
     * fails.
     */
    final void broadcastErrorFor(String filename, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the uri is already cached with its file at pathname, so no download was
     * started.
     */
    private void broadcastAlreadyInCache(String uri, String pathname) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI", uri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH", pathname);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by both the downloader and updater receivers once an item's file is in place.
     */
    final void broadcastDownloaded(String uri, String pathname) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI", uri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH", pathname);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uri, String pathname) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI", uri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH", pathname);
        localBroadcastManager.sendBroadcast(intent);
    }

	public final boolean downloadItem(String uri) {
        // start download only if not currently downloading and not
        // in cache (unless download was cancelled, re-downloading allowed)
        return download(uri, false, false, null);
    }

    /**
     * Returns false without any change when there is no map, no uri or no connectivity, or the uri
     * is not cached. With no stored path it returns true and leaves the item unchanged. An
     * existing file is deleted through FileDeleteTask and the item is unpinned and set READY only
     * if that delete succeeds, while a missing file is reflected in the cache at once. true means
     * the request was accepted, not that the file is gone.
     */
    public final boolean deleteItem(final String uri) {
        // make sure the item is in the current cache
        if (currentMap == null || uri == null || uri.length() == 0 || !ConnectivityChecker.isOnline()
                || !currentMap.isCached(uri)) {
            return false;
        }
        
        // get system pathname of local copy
        final String pathname = currentMap.getPath(uri);
        if (pathname == null || pathname.length() == 0) {
            return true;
        }
        
        final File file = new File(pathname);
        if (file.exists()) {
	        // delete file on disk (avoid blocking the UI thread if on main thread,
            // so we do this in a background task)
        	new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
				@Override
				public void onDeleteResult(boolean success) {
					// On failure the item stays pinned and only an error naming the path is
					// broadcast.
					if (success) {
						// reflect deletion in the cache
						currentMap.setPinned(uri, false);
			            // Set item status to READY to broadcast that item not downloaded
			            currentMap.setStatus(uri, CacheItem.Status.READY);
			            
			            broadcastDeleted(uri, pathname);
			        } else {
			        	broadcastErrorFor(uri, getString(R.string.unable_to_delete_file,
			    				pathname));
			        }
				}
			}).execute(pathname);
        } else {
        	// reflect deletion in the cache
            currentMap.setPinned(uri, false);
            // Set item status to READY to broadcast that item not downloaded
            currentMap.setStatus(uri, CacheItem.Status.READY);
        }

        // it is OK to delete a non-existent file
        return true;
    }

    /**
     * Returns true when the uri is already pending, is already cached with its file on disk, or
     * has just been started. It returns false for an empty uri, a missing map or no connectivity.
     * The service enters the foreground, and the item is set QUEUED and given its file name,
     * before FileDownloader starts; the uri is added to pendingDownloads last.
     */
    @Override
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // start download only if not currently downloading and not
        // in cache (unless download was cancelled, re-downloading allowed)
        boolean downloading = isPending(uri);
        // A uri that is already pending is not started a second time.
        if (downloading) {
            return true;
        }

        if (currentMap == null || uri == null || uri.length() == 0) {
            return false;
        }

        // A cached item whose file is gone falls through and is downloaded again; with overwrite
        // set, the cached copy is not checked at all.
        if (!overwrite && currentMap.isCached(uri)) {
            // already in cache, make sure it is in local storage too
            String pathname = currentMap.getPath(uri);
            File file = new File(pathname);
            if (file.exists()) {
                // item in cache and on disk
                currentMap.setStatus(uri, CacheItem.Status.READY);
                broadcastAlreadyInCache(uri, pathname);
                return true;
            }
        }

        // Connectivity is checked only after the cache, so an item already on disk is reported
        // even when offline.
        if (!ConnectivityChecker.isOnline()) {
            return false;
        }

        // Only a download that really starts raises activeDownloads and enters the foreground.
        startDownloadForeground(getNotificationBuilder()
                .setContentText("")
                // show spinner in notification until we get a notification with progress
                .setProgress(0, 0, true)
                .build());

        // start the download
        Intent intent = new Intent(this, FileDownloader.class);

        // mark item queued before starting download service
        currentMap.setStatus(uri, CacheItem.Status.QUEUED);
        // make sure download directory exists
        final String directory = currentMap.getDirectory();
        File downloadDir = new File(directory);
        if (!downloadDir.exists()) {
            downloadDir.mkdirs();
        }
        // make sure the system pathname is set before
        // download to avoid modifying cache in background thread
        final String filename = currentMap.makeFileName(uri);
        currentMap.setFileName(uri, filename);

        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.FROM_URI", uri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TO_PATH", currentMap.getPath(uri));
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY", autoplay);
        // Lets FileDownloaderReceiver decide later whether the result belongs to the cache that is
        // current at that time.
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        intent.putStringArrayListExtra(
                "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(intent);

        // The key is added after startService. The later DOWNLOADING broadcast adds it again,
        // which leaves the set unchanged.
        addPending(uri);

        return true;
    }
    
	/**
	 * Empty string when the service has no current map, for example after onDestroy.
	 */
	@Override
	public final String getCachePath() {
		return (currentMap != null) ? currentMap.getDirectory() : "";
	}

	/**
	 * Creates the ArraySet on first use; adding a key it already holds leaves it unchanged.
	 */
	private void addPending(String item) {
		if (pendingDownloads == null) {
			// first check set used to track all active downloads
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(item);
	}
    
	/**
	 * Each call adds one to activeDownloads and calls startForeground with the id used for
	 * progress updates, so repeated starts update a single notification.
	 */
	private void startDownloadForeground(Notification notification) {
		// make sure active downloads are tracked
    	activeDownloads++;
    	// start service in the foreground
    	startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * False when nothing is pending (null set) or url is null.
	 */
	final boolean isPending(String url) {
		return (pendingDownloads != null && url != null &&
				pendingDownloads.contains(url));
	}

	/**
	 * This accessor and those below forward to currentMap. When it is null they return false, an
	 * empty CacheItem or an empty string, or do nothing.
	 */
	@Override
	public final boolean isItemCached(String url) {
		if (currentMap != null) {
			return currentMap.isCached(url);
		}
		return false;
	}

	@Override
	public final boolean hasItem(String url) {
		if (currentMap != null) {
			return currentMap.hasItem(url);
		}
		return false;
	}

	@Override
	public final CacheItem getItem(String id) {
		if (currentMap != null) {
			return currentMap.getItem(id);
		}
		return CacheItem.createEmpty();
	}


	@Override
	public final void setItemPinned(String uri, boolean pin) {
		if (currentMap != null) {
			currentMap.setPinned(uri, pin);
		}
	}

	@Override
	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setStatus(uri, status);
		}
	}

	/**
	 * Records size and status together through setSizeAndStatus.
	 */
	@Override
	public final void setItemStatus(String uri, int totalBytes, CacheItem.Status status) {
		if (currentMap != null) {
			currentMap.setSizeAndStatus(uri, totalBytes, status);
		}
	}

	@Override
	public final String getItemName(String id) {
		if (currentMap != null) {
			return currentMap.getName(id);
		}
		return "";
	}

	@Override
	public final String getItemPath(String id) {
		if (currentMap != null) {
			return currentMap.getPath(id);
		}
		return "";
	}

	@Override
	public final void setItemProgress(String id, int totalBytes) {
		if (currentMap != null) {
			currentMap.setProgress(id, totalBytes);
		}
	}
}

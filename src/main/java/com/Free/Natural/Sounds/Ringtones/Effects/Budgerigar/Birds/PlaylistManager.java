/*
 * Runs playlist jobs on the IntentService worker thread: loading a saved playlist store from disk,
 * building an expanded playlist from the current one plus tracks read from string-array resources,
 * and saving a playlist to a file. onHandleIntent dispatches on the intent action. onStartCommand
 * runs on the main thread before the intent is queued, and handles cancellation by setting a flag
 * and cancelling the active store or builder. Each step records a PlaylistStatus in a field and in
 * private shared preferences, so the static query methods can read progress without the service
 * instance. Results go out as local broadcasts, and a loaded or expanded playlist is kept in a
 * static field.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p/>
 * It is used to load a {@link Playlist} previously saved, expand it
 * (if necessary) or save it.<br/>
 * <ul>
 * <li>
 * In order to load a playlist, use {@link #createLoadIntent(Context, String)}.<br/>
 * Extras:<br/>
 * {@link #EXTRA_FILENAME} - Filename with which it was saved.<br/>
 * {@link #EXTRA_MAX_AGE_MILLISECS} - Maximum age in milliseconds for loading the playlist. If it is
 * <= 0, there are no age limitations.<br/>
 * Broadcasts:<br/>
 * {@link #BROADCAST_PLAYLIST_LOADED} - Successfully loaded.<br/>
 * {@link #BROADCAST_PLAYLIST_NOT_LOADED} - Loading has failed.<br/>
 * </li>
 * <li>
 * In order to expand a playlist, send an {@link #ACTION_EXPAND} intent to this service.
 * </li>
 * <li>
 * In order to save a playlist, send an {@link #ACTION_SAVE} intent to this service.
 * </li>
 * </ul>
 */
public class PlaylistManager extends IntentService
{
    static final String ACTION_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.Audioplayer_1600105046_9e4a874950.";
    /**
     * Serves as the base of the action and broadcast names, and also as the shared preferences
     * file name that holds the status.
     */
    private static final String FILTER = ACTION_PREFIX + "PlaylistManager";
    private static final String EXTRA_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.PlaylistManager";
    /**
     * Key under which setStatus writes the status enum's name and loadStatus reads it back.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD = FILTER + ".action.LOAD";
    private static final String ACTION_EXPAND = FILTER + ".action.EXPAND";
    private static final String ACTION_SAVE = FILTER + ".action.SAVE";
    private static final String ACTION_CANCEL = FILTER + ".action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = FILTER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = FILTER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = FILTER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = FILTER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = FILTER + ".broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * Assigned in onCreate, so the broadcast helpers depend on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and mark these objects
     * cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a cancel intent and never cleared in this class, so once set, every later load or
     * expand handled by this instance reports itself as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist set by a load, an expand or setCurrentPlaylist outlives the service
     * instance; expand and save both start from it.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates an Intent.
     *
     * @param context  The context
     * @param filename Filename with which the playlist was saved
     * @return An intent to start the service
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist. A load intent without this extra
        // gets the 24-hour default in onHandleIntent instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist from disk.
     *
     * @param filename Filename of the playlist store
     * @return Playlist object
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;
        // The store is kept in a field, not a local, so a cancel or onDestroy can reach it while
        // load is running.
        store = new Playlist.PlaylistStore();
        if (store != null)
        {
            try
            {
                // The time is taken before loading, so the age compares the stored timestamp with
                // the moment the load started.
                final long now = System.currentTimeMillis();
                store.load(this, filename);
                // A cancelled or FAILED store leaves the status at LOADING and returns null, and
                // the caller then decides between a cancel error and a not-loaded broadcast.
                if (!store.isCancelled()
                        && (store.state != Playlist.PlaylistStore.StoreState.FAILED))
                {
                    final long age = now - store.timestamp;

                    // For example, with a max age of 86,400,000 ms and a store saved 25 hours ago,
                    // the age is 90,000,000 ms, so the store is STALE and no playlist is returned.
                    // A timestamp in the future gives a negative age and is treated as stale too,
                    // but only when a positive limit applies.
                    if ((maxAgeMillis > 0)
                            && ((age < 0L)
                            || (age > maxAgeMillis)))
                    {
                        setStatus(PlaylistStatus.STALE);
                    } else
                    {
                        // Only this branch produces a playlist. The audio service is told before
                        // the caller broadcasts it.
                        playlist = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);

                        // Notify service that we have a new playlist to play.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
         catch (FileNotFoundException e)
        {
            // A missing file is reported as NOT_FOUND, separately from other read failures, which
            // become ERROR_LOADING below.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
    }
        return playlist;
}

    /**
     * Reads the status from shared preferences rather than from a service instance, so callers
     * anywhere in the app see the last status written by setStatus. It returns UNKNOWN when
     * nothing has been written yet.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = contextWrapper
                .getSharedPreferences(FILTER, Context.MODE_PRIVATE);
        if ((sp != null)
                && (sp.contains(PlaylistManager.PREF_STATUS)))
        {
            // The stored string is the enum constant's name, as written by putStatus, so valueOf
            // maps it back to the same constant.
            status = PlaylistStatus.valueOf(sp
                    .getString(PlaylistManager.PREF_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix()
    {
        // The trailing dot matches the form the action and broadcast names take after FILTER.
        return PlaylistManager.FILTER + ".";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {

        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, which happens on ACTION_SAVE before any load or expand, or a null or
        // empty filename, is reported as an ERROR_SAVING error broadcast without touching disk.
        if ((playlist == null) || (filename == null)
                || ("".equals(filename)))
        {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the field so onDestroy can see it. onDestroy skips cancelling the store
            // while the status is SAVING, so a save in progress is not cut off.
            store = new Playlist.PlaylistStore(playlist);
            if (store != null)
            {
                try
                {
                    store.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e)
                {

                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status)
    {
        // The field feeds the EXTRA_STATUS of broadcasts, and the preference feeds the static
        // queries. Both are updated together on every change.
        this.status = status;
        putStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus status)
    {
        SharedPreferences sp = getSharedPreferences(FILTER, Context.MODE_PRIVATE);
        if (sp != null)
        {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null)
            {

                spe.putString(key, status.name());
                // commit writes synchronously, so the new status is on disk before the next step
                // of the job or any broadcast that follows.
                spe.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_SAVING or CANCELLED_EXPANDING, so
        // receivers can tell which step failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist()
    {

        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // True only while an expand job is running, because each expand ends by writing EXPANDED,
        // CANCELLED_EXPANDING or ERROR_EXPANDING.
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        // Lets callers avoid starting work that would conflict with a load or expand in progress,
        // judged from the persisted status.
        return (status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = loadStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING);
    }

    public PlaylistManager()
    {
        // The name is used for the worker thread that runs onHandleIntent.
        super("PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {

        // When the service is destroyed, a pending or running load is marked cancelled so its loop
        // can stop. A save is excluded by the status check.
        if ((status != PlaylistStatus.SAVING)
                && (store != null)
                && ((store.state == Playlist.PlaylistStore.StoreState.PENDING)
                || (store.state == Playlist.PlaylistStore.StoreState.RUNNING)))
        {
            store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        }

        if ((expander != null)
                && ((expander.state == Playlist.PlaylistBuilder.BuilderState.PENDING)
                || (expander.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            // Intents are handled one at a time on the worker thread, in the order they were
            // started.
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                Playlist playlist = null;
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (86,400,000 ms) only when the extra is absent.
                // createLoadIntent always supplies 0, meaning no age limit.
                final long maxAgeMillis = intent
                        .getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 24 hrs
                if (filename != null && !"".equals(filename))
                {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any cancellation, whether the flag, a cancelled store or a cancelled builder
                    // left over from an earlier expand, turns the load into a CANCELLED_LOADING
                    // error even if a playlist was read.
                    if (!cancelled
                            && (store == null || !store.isCancelled())
                            && (expander == null || !expander.isCancelled()))
                    {

                        if (playlist != null) {
                            broadcastPlaylist(playlist, filename);
                        }
                        else
                            broadcastPlaylist(BROADCAST_PLAYLIST_NOT_LOADED, filename, null);

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A load intent with no filename is reported as an error, with no attempt to
                    // read a file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so that a concurrent setCurrentPlaylist cannot change the
                // base partway through the expand.
                final Playlist base = currentPlaylist;
                String playlistId = null;
                if (base != null) {
                    playlistId = base.id;
                    // Each id names a string-array resource. The four arrays are passed together
                    // to withTracks.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving afterwards. A null filename does not, but
                    // savePlaylist then rejects it with ERROR_SAVING after the expanded broadcast.
                    final boolean saveAfter = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    // A cancel received earlier skips the build. Its error is sent here, and the
                    // CANCELLED_EXPANDING branch below can send a second one if a cancelled
                    // builder from an earlier run is still in the field.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, base.id);
                    } else if (base != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The new builder starts from the base's id and config. It is stored
                            // in the field so a cancel can reach it during build.
                            expander = new Playlist.PlaylistBuilder(base.id, base.config);
                            if (expander != null) {

                                String[] files = r.getStringArray(filesResId);

                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);
                                // Copying these fields keeps the base playlist's options,
                                // position, mode and flags in the expanded playlist.
                                expander.options = base.options;
                                expander.position = base.position;
                                expander.mode = base.mode;
                                expander.flags = base.flags;
                                playlist = expander.withTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Checked before the result, so a cancel during build is reported as cancelled
                    // even if build returned a playlist.
                    if (expander != null && expander.isCancelled()) {
                        // User cancellation
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify service that the playlist has been expanded.
                        AudioService.onPlaylistExpanded(playlist);
                        // With a playlist, broadcastPlaylist also makes it the current playlist,
                        // so a save that follows or a later ACTION_SAVE uses the expanded one.
                        broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED, null, playlist);
                        // The save runs on the same worker thread after the expanded broadcast.
                        // Its own saved or error broadcast follows.
                        if (saveAfter) {

                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist set earlier by a load, expand or
                    // setCurrentPlaylist. Without one, the error carries no filename or id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at the time the intent is handled. The
                // filename extra is checked in savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                // No broadcastPlaylist(playlist,filename) notification
                savePlaylist(
                        currentPlaylist,
                        intent.getStringExtra(PlaylistManager.EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancellation is handled here rather than in onHandleIntent, because the worker thread
        // may still be busy with the job being cancelled.
        if ((intent != null)
                && ACTION_CANCEL.equals(intent.getAction())) {

            cancelled = true; // Cancel any method in progress
            if (store != null) {
                store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // stopSelf with no start id asks to stop the service even if other intents are still
            // queued.
            stopSelf();
        }

        // The cancel intent is still passed on and queued. onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }


    private void broadcastPlaylist(Playlist playlist, String filename) {
        // Used only for a successful load: sends BROADCAST_PLAYLIST_LOADED with the filename and
        // playlist id, and sets the playlist as current.
        this.broadcastPlaylist(
                BROADCAST_PLAYLIST_LOADED,
                filename,
                playlist);

    }

    /**
     * Sends a playlist broadcast. With a playlist, it becomes the current one and its id is
     * attached; without one, the current status is attached.
     */
    private void broadcastPlaylist(String action, String filename,
                                   Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // With a playlist, the filename is optional, since the expanded broadcast passes null.
        // Without a playlist, the filename is added even when it is null.
        if (playlist != null) {
            currentPlaylist = playlist;
            if (filename != null) {
                intent.putExtra(EXTRA_FILENAME, filename);
            }
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        } else {
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

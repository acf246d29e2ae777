/*
 * Robolectric tests of the playlist service's load, save, expand and cancel commands, each sent as
 * an intent whose action carries the service's prefix and whose extras carry the inputs. Outcomes
 * are read from local broadcasts caught by a Host.Recorder, from the status stored by
 * PlaylistManager.loadStatus, and from the current playlist. Every test starts from reset statics
 * and a two-track playlist "morning" at position 1 set as current. The work completes later than
 * the start call, so every check on a result first waits for its broadcast.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import static com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String ACTION = PlaylistManager.getActionPrefix();
    /**
     * The extra key prefix is written out in full, so it must match the keys the service reads.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.PlaylistManager.extra.";
    private static final String LOADED = ACTION + "broadcast.PLAYLIST_LOADED";
    private static final String NOT_LOADED = ACTION + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXPANDED = ACTION + "broadcast.PLAYLIST_EXPANDED";
    private static final String SAVED = ACTION + "broadcast.PLAYLIST_SAVED";
    private static final String ERROR = ACTION + "broadcast.ERROR";

    private Host.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the Recorder so it registers on a fresh broadcast manager and no
        // receiver or cache map from an earlier test is kept.
        Host.restart();
        recorder = new Host.Recorder(LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR);
        // Four parallel arrays, one entry per track: index 1 is file b.mp3, title B, description
        // second and type alarm.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("morning", "shuffle")
                .withTracks(new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"},
                        new String[] {"first", "second"}, new String[] {"ringtone", "alarm"});
        // Position is set straight on the builder; the load test checks that it survives a save
        // and load round trip.
        builder.position = 1;
        PlaylistManager.setCurrentPlaylist(builder.build());
    }

    private static void start(Intent intent) {
        Host.start(PlaylistManager.class, intent);
    }

    private static Intent action(String action) {
        return new Intent(app(), PlaylistManager.class)
                .setAction(ACTION + action);
    }

    private static PlaylistStatus status() {
        return PlaylistManager.loadStatus(app());
    }

    private void save(String filename) throws InterruptedException {
        start(action("action.SAVE").putExtra(EXTRA + "FILENAME", filename));
        // Waiting for SAVED and then clearing means a later awaitLast cannot be satisfied by a
        // broadcast from this save.
        recorder.awaitLast(SAVED);
        recorder.received.clear();
    }

    @Test
    public void savedPlaylistLoadsBackFresh() throws Exception {
        save("morning.playlist");
        assertEquals(PlaylistStatus.SAVED, status());
        // With no current playlist, whatever is current after the load must come from the file.
        PlaylistManager.setCurrentPlaylist(null);

        start(PlaylistManager.createLoadIntent(app(), "morning.playlist"));

        // The id broadcast is the first builder argument, "morning".
        assertEquals("morning", recorder.awaitLast(LOADED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        // The load hands the very same object to AudioService as it keeps as current.
        assertSame(loaded, AudioService.playlist);
        assertEquals("shuffle", loaded.config);
        assertEquals(1, loaded.position);
        assertEquals(2, loaded.tracks.size());
        assertEquals("b.mp3", loaded.tracks.get(1).file);
        assertEquals("alarm", loaded.tracks.get(1).type);
    }

    @Test
    public void missingOrBrokenFileIsNotLoaded() throws Exception {
        start(PlaylistManager.createLoadIntent(app(), "none"));
        assertEquals("NOT_FOUND", recorder.awaitLast(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));

        // Mode 0 is private; a lone opening brace gives a file that exists but cannot be read
        // back, so the expected status is ERROR_LOADING and not NOT_FOUND.
        try (FileOutputStream out = app().openFileOutput("broken", 0)) {
            out.write('{');
        }
        // Clearing drops the first NOT_LOADED so the wait sees only the broadcast for the broken
        // file.
        recorder.received.clear();
        start(PlaylistManager.createLoadIntent(app(), "broken"));
        assertEquals("ERROR_LOADING", recorder.awaitLast(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void playlistOlderThanMaxAgeIsStale() throws Exception {
        save("morning.playlist");
        // The file is at least 20 ms old when loaded against a maximum age of 10 ms, so it is
        // expected to be STALE.
        Thread.sleep(20);

        start(PlaylistManager.createLoadIntent(app(), "morning.playlist")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("STALE", recorder.awaitLast(NOT_LOADED).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandTakesTracksOfTheArraysAndSavesAfter() throws Exception {
        // The four extras name app string arrays; the test expects one track per title and, with
        // SAVE_AFTER_EXPANDING, a saved file named by FILENAME.
        start(action("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "expanded.playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("morning", recorder.awaitLast(EXPANDED).getStringExtra(EXTRA + "PLAYLIST_ID"));
        recorder.awaitLast(SAVED);
        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        String[] titles = app().getResources().getStringArray(R.array.playlist_titles);
        assertEquals(titles.length, expanded.tracks.size());
        assertEquals(titles[2], expanded.tracks.get(2).title);
        // Expanding replaces the tracks but keeps the position set in setUp.
        assertEquals(1, expanded.position);
        assertTrue(app().getFileStreamPath("expanded.playlist").exists());
        // Once SAVED has arrived, neither saving nor expanding is reported as in progress.
        assertFalse(PlaylistManager.isSavingOrExpanding(app()));
    }

    @Test
    public void expandWithoutPlaylistOrWithUnevenArraysIsError() throws Exception {
        // Track types come from a framework array rather than the app's types array, the case the
        // test name calls uneven arrays; no FILENAME is given.
        Intent expand = action("action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.phoneTypes);
        start(expand);
        assertEquals("ERROR_EXPANDING", recorder.awaitLast(ERROR).getStringExtra(EXTRA + "STATUS"));
        // The error still names the current playlist.
        assertEquals("morning", recorder.last(ERROR).getStringExtra(EXTRA + "PLAYLIST_ID"));

        recorder.received.clear();
        // Second case: the same intent with no current playlist also ends in ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        start(expand);
        assertEquals("ERROR_EXPANDING", recorder.awaitLast(ERROR).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void saveWithEmptyFileNameIsErrorSaving() throws Exception {
        // An empty name is expected to fail both in the ERROR broadcast and in the stored status.
        start(action("action.SAVE").putExtra(EXTRA + "FILENAME", ""));

        assertEquals("ERROR_SAVING", recorder.awaitLast(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelBeforeLoadEndsItCancelled() throws Exception {
        save("morning.playlist");
        // CANCEL runs first on this instance, and the load is then sent to the same instance with
        // start id 2, so the test expects the pending cancel to end that load as
        // CANCELLED_LOADING.
        PlaylistManager manager = Host.start(
                PlaylistManager.class, action("action.CANCEL"));

        manager.onStartCommand(PlaylistManager
                .createLoadIntent(app(), "morning.playlist"), 0, 2);

        assertEquals("CANCELLED_LOADING", recorder.awaitLast(ERROR).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(app()));
    }
}

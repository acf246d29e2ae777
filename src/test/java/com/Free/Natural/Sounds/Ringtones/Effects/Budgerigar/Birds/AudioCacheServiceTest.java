/*
 * Tests the audio cache service under Robolectric against a local HTTP server that serves
 * generated sound bytes, covering downloads, deletes, saving and loading cache files, merging,
 * updating a cache file that is not active, bound callers and eviction. Each test drives the
 * service through onStartCommand intents or direct calls, then starts the next queued worker
 * service (downloader, saver, loader or updater) through Host and waits for the broadcasts a
 * Host.Recorder collects. The server, base URL, recorder and service are rebuilt before every
 * test, so assertions only see state made within that test.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import static com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.Host.app;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix shared by extra keys, and by cache actions and broadcasts, so each test can
     * build full names such as the DOWNLOADED broadcast.
     */
    private static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.";
    private static final String EXTRA = P + "extra.";
    private static final String CACHE = P + "AudioCache.";

    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private Host.Recorder recorder;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back when the base URL
        // is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Bodies depend only on the path, an .html path gets an HTML content type so the service
        // can refuse it, and any path containing "missing" answers 404 so a failed fetch can be
        // tested.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = served(path);
            exchange.getResponseHeaders().add("Content-Type",
                    path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The response length is fixed to the body length, and the 404 reply still carries a
            // body.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds/";
        // Host is restarted before the recorder registers and the service is created.
        Host.restart();
        // The recorder collects these seven cache broadcasts; tests read its received list or wait
        // on the last one of a given action.
        recorder = new Host.Recorder(CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.DELETED",
                CACHE + "broadcast.ERROR", CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
                CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.STATUS_CHANGE");
        // Only onCreate runs here; commands reach the service through direct onStartCommand calls.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Gives a large body that depends only on the path, so a cached file can be compared byte for
     * byte; for /sounds/chirp.mp3 the 36-character phrase repeated 5000 times gives 180000 bytes.
     */
    private static byte[] served(String path) {
        return ("budgerigar song at " + path).repeat(5000).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Counts notifications through the Robolectric shadow, so a test can check that none were
     * posted.
     */
    private static int notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .size();
    }

    private void command(String action, Intent extras) {
        // The action name is prefixed, flags are 0 and the start id is 1.
        service.onStartCommand(extras.setAction(CACHE + "action." + action), 0, 1);
    }

    /** DOWNLOAD through the service, then the downloader that it started. */
    private String download(String name) throws Exception {
        String uri = base + name;
        command("DOWNLOAD", new Intent().putExtra(EXTRA + "FROM_URI", uri));
        Host.startNext(FileDownloader.class);
        // Waits until the item has left both QUEUED and DOWNLOADING, which covers both the
        // DOWNLOADED outcome and the ERROR outcome that other tests expect.
        Host.await(() -> service.getItem(uri).status != CacheItem.Status.QUEUED
                && service.getItem(uri).status != CacheItem.Status.DOWNLOADING);
        return uri;
    }

    /**
     * Two downloads must each land in a directory named Ringtones, match the served bytes, end
     * DOWNLOADED and pinned, and raise exactly two DOWNLOADED broadcasts.
     */
    @Test
    public void downloadsSoundsIntoCacheFiles() throws Exception {
        String first = download("chirp.mp3");
        String second = download("flock.mp3");

        for (String uri : new String[] {first, second}) {
            File file = new File(service.getItemPath(uri));
            assertTrue(file.getParent().endsWith("Ringtones"));
            // The expected bytes are rebuilt from the URL path, because the server derives the
            // body from the path alone.
            assertArrayEquals(served(new java.net.URL(uri).getPath()), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
            assertTrue(service.getItem(uri).pinned);
            assertTrue(service.isItemCached(uri));
        }
        assertEquals(2, recorder.received.stream()
                .filter(i -> i.getAction().equals(CACHE + "broadcast.DOWNLOADED")).count());
    }

    /**
     * Asking again for a sound already on disk still returns true, but answers ALREADY_IN_CACHE,
     * starts no downloader, leaves the item READY and posts no notification.
     */
    @Test
    public void downloadOfCachedSoundOnDiskAnswersAlreadyInCache() throws Exception {
        String uri = download("chirp.mp3");

        assertTrue(service.downloadItem(uri));

        assertEquals(uri, recorder.awaitLast(CACHE + "broadcast.ALREADY_IN_CACHE")
                .getStringExtra(EXTRA + "FROM_URI"));
        assertNull(Host.nextStarted(FileDownloader.class));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertEquals(0, notifications());
    }

    /**
     * An HTML reply and a 404 must both end in ERROR with no file left; the list is cleared
     * between rounds so the next last() lookup sees only the current error.
     */
    @Test
    public void refusedTypeOrFailedFetchEndsInError() throws Exception {
        for (String name : new String[] {"page.html", "missing.mp3"}) {
            String uri = download(name);

            assertEquals(CacheItem.Status.ERROR, service.getItem(uri).status);
            assertFalse(new File(service.getItemPath(uri)).exists());
            assertTrue(recorder.last(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "FILE")
                    .contains(uri));
            recorder.received.clear();
        }
    }

    @Test
    public void offlineDownloadAnswersFalseAndStartsNoDownloader() throws Exception {
        // A connectivity broadcast that reports no connection puts the checker offline before the
        // download is tried.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
        try {
            Host.await(() -> !ConnectivityChecker.isOnline());

            assertFalse(service.downloadItem(base + "chirp.mp3"));
            assertNull(Host.nextStarted(FileDownloader.class));
            assertEquals(0, notifications());
        } finally {
            // Sending the same action without the no-connectivity extra brings the checker back
            // online, and the finally block does this even if an assertion fails.
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            Host.await(ConnectivityChecker::isOnline);
        }
    }

    /**
     * Deleting through the command removes the file, reports its path in DELETED, and leaves the
     * item READY, unpinned and no longer cached.
     */
    @Test
    public void deleteRemovesFileAndLeavesItemReady() throws Exception {
        String uri = download("chirp.mp3");
        File file = new File(service.getItemPath(uri));

        command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));

        assertEquals(file.getPath(), recorder.awaitLast(CACHE + "broadcast.DELETED")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        assertFalse(service.getItem(uri).pinned);
        assertFalse(service.isItemCached(uri));
    }

    @Test
    public void deleteThatFailsBroadcastsErrorWithPath() throws Exception {
        String uri = download("chirp.mp3");
        File file = new File(service.getItemPath(uri));
        // The cached file is replaced by a non-empty directory of the same name, so the delete
        // cannot succeed.
        assertTrue(file.delete() && file.mkdir() && new File(file, "inside").createNewFile());

        command("DELETE", new Intent().putExtra(EXTRA + "FROM_URI", uri));

        // The error message must equal the app's unable_to_delete_file string formatted with the
        // path, and the item must stay cached.
        assertEquals(app().getString(R.string.unable_to_delete_file, file.getPath()),
                recorder.awaitLast(CACHE + "broadcast.ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemCached(uri));
    }

    /**
     * Saves the cache to a file named sounds, then restarts, builds a new service and loads that
     * file, which must restore the item's status, cached flag and path.
     */
    @Test
    public void savedCacheIsReadBackByNewServiceAfterRestart() throws Exception {
        String uri = download("chirp.mp3");
        String path = service.getItemPath(uri);
        command("SAVE_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "sounds")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        Host.startNext(AudioCacheSaver.class);
        assertEquals("sounds", recorder.awaitLast(CACHE + "broadcast.SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app().getFileStreamPath("sounds").exists());

        Host.restart();
        // After the restart only the LOADED broadcast is needed, so the new recorder listens for
        // that alone.
        recorder = new Host.Recorder(CACHE + "broadcast.LOADED");
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache("sounds", false);
        Host.startNext(AudioCacheLoader.class);

        recorder.awaitLast(CACHE + "broadcast.LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isItemCached(uri));
        assertEquals(path, service.getItemPath(uri));
    }

    @Test
    public void loadOfMissingOrBrokenFileBroadcastsError() throws Exception {
        // Writes truncated JSON so that "broken" exists but cannot be parsed, while "none" does
        // not exist at all.
        try (FileOutputStream out = app().openFileOutput("broken", 0)) {
            out.write("[{\"key\":".getBytes(StandardCharsets.UTF_8));
        }
        for (String name : new String[] {"none", "broken"}) {
            command("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", name));
            Host.startNext(AudioCacheLoader.class);

            recorder.awaitLast(CACHE + "broadcast.ERROR");
            // Neither failed load may leave a map registered under its file name.
            assertNull(AudioCacheService.getCacheMap(name));
            recorder.received.clear();
        }
    }

    /**
     * Loading the same saved file twice must emit LOADED both times, and its entry becomes visible
     * through the service.
     */
    @Test
    public void loadOfAnotherFileMakesItCurrentAndCanBeRepeated() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("saved-sound", CacheItem.Status.DOWNLOADED);
        saved.write(app().getFileStreamPath("old"));

        for (int i = 0; i < 2; i++) {
            command("LOAD_CACHE", new Intent().putExtra(EXTRA + "FILENAME", "old"));
            Host.startNext(AudioCacheLoader.class);
            assertEquals("old", recorder.awaitLast(CACHE + "broadcast.LOADED")
                    .getStringExtra(EXTRA + "FILENAME"));
            recorder.received.clear();
        }
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved-sound").status);
    }

    @Test
    public void mergeAndDeleteFoldsLoadedFileIntoActiveCache() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.setStatus("saved-sound", CacheItem.Status.DOWNLOADED);
        saved.write(app().getFileStreamPath("old"));
        service.setItemStatus("active-sound", CacheItem.Status.QUEUED);

        // MERGE_AND_DELETE folds the saved entry into the active cache while the active QUEUED
        // entry survives, drops the map for "old", and deletes the file.
        Host.start(AudioCacheLoader.class, new Intent(app(), AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));

        recorder.awaitLast(CACHE + "broadcast.LOADED");
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("saved-sound").status);
        assertEquals(CacheItem.Status.QUEUED, service.getItem("active-sound").status);
        assertNull(AudioCacheService.getCacheMap("old"));
        // Polls for the deletion, since the test does not assume the file is gone when LOADED
        // arrives.
        Host.await(() -> !app().getFileStreamPath("old").exists());
    }

    /**
     * The download is asked for while "birds" is active, but "other" is active by the time the
     * downloader runs, so the result must be written to the birds file through the updater.
     */
    @Test
    public void updaterRecordsDownloadMadeForAnotherCacheFile() throws Exception {
        service.switchCache("birds", false);
        String uri = base + "chirp.mp3";
        assertTrue(service.downloadItem(uri));
        Intent downloader = Host.nextStarted(FileDownloader.class);
        service.switchCache("other", false);

        Host.start(FileDownloader.class, downloader);
        // A one-element array lets the polling lambda keep the updater intent it finds.
        Intent[] updater = new Intent[1];
        Host.await(() -> (updater[0] = Host.nextStarted(AudioCacheUpdater.class)) != null);
        // the updater works on the file alone, as after a restart
        AudioCacheService.putCacheMap("birds", null);
        Host.start(AudioCacheUpdater.class, updater[0]);
        recorder.awaitLast(CACHE + "broadcast.DOWNLOADED");

        // Reads the birds file into a new map to check the item, its status and the downloader's
        // TO_PATH, while the active cache must not contain the item.
        AudioCacheMap birds = new AudioCacheMap(10, null);
        birds.read(app().getFileStreamPath("birds"));
        assertTrue(birds.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, birds.getItem(uri).status);
        assertEquals(downloader.getStringExtra(EXTRA + "TO_PATH"), birds.getPath(uri));
        assertFalse(service.hasItem(uri));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundCallerChangesItemsWithStatusBroadcasts() throws Exception {
        // The binder's getService gives the CacheManager view of the same service.
        CacheManager manager = ((LocalBinder<CacheManager>) service.onBind(new Intent())).getService();

        // Setting a status with a size raises STATUS_CHANGE with the status name and key, and a
        // QUEUED item counts as present but not cached.
        manager.setItemStatus("sound", 2048, CacheItem.Status.QUEUED);

        Intent change = recorder.awaitLast(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("sound", change.getStringExtra(EXTRA + "FILE"));
        assertTrue(manager.hasItem("sound"));
        assertEquals(2048, manager.getItem("sound").size);
        assertFalse(manager.isItemCached("sound"));
    }

    /**
     * With "kept" pinned and the download unpinned, adding capacity minus one queued items gives
     * one more item than capacity; for a capacity of 10 that is 9 queued, 11 items. The oldest
     * unpinned item, the download, must be evicted and its file deleted, while the pinned item
     * stays.
     */
    @Test
    public void fullCacheEvictsOldestUnpinnedItemAndDeletesItsFile() throws Exception {
        service.setItemPinned("kept", true);
        String uri = download("chirp.mp3");
        File file = new File(service.getItemPath(uri));
        service.setItemPinned(uri, false);

        for (int i = 0; i < AudioCacheService.getCacheCapacity() - 1; i++) {
            service.setItemStatus("sound" + i, CacheItem.Status.QUEUED);
        }

        assertEquals(file.getPath(), recorder.awaitLast(CACHE + "broadcast.DELETED")
                .getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasItem(uri));
        assertTrue(service.hasItem("kept"));
    }
}

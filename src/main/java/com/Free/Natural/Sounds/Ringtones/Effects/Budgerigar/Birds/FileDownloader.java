/*
 * Streams an HTTP response into a local file on the worker thread, handling one request after
 * another. It checks the status code and the refused MIME types first, and it stops between reads
 * once the service is destroyed. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater also use
 * result() to build their reports.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH, one file at a time, and reports by local broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras
 * of the intent that started the download.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds.FileDownloader.broadcast.";
    /**
     * Progress is broadcast after at least this many new bytes, which is 64 KiB.
     */
    private static final int PROGRESS_STEP = 64 * 1024;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A broadcast of the given action with the extras of the intent that started a service.
     */
    static Intent result(String action, Intent start) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every start extra lets receivers match a report to its request by FROM_URI,
        // TO_PATH or anything else the caller added.
        intent.putExtras(start);
        return intent;
    }

    @Override
    public void onDestroy() {
        // a download still running stops and is reported cancelled
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        final String from = intent.getStringExtra(EXTRA + "FROM_URI");
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Sent before connecting, so it comes before ERROR even when the connection fails.
        broadcastManager.sendBroadcast(result(BROADCAST + "DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            final String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            final int code = connection.getResponseCode();
            // Any other code ends in ERROR before any of the body is read.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + from);
            }
            final String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so UNACCEPTABLE_MIME_TYPES
            // entries must be lowercase and have no parameters to match. A missing type becomes
            // "".
            final String mimeType = (type == null) ? ""
                    : type.split(";")[0].trim().toLowerCase(Locale.US);
            final ArrayList<String> refused =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                throw new IOException("Refused " + mimeType + " from " + from);
            }
            // This is -1 when the server sends no length. In that case done never equals total,
            // and progress is reported only every PROGRESS_STEP bytes.
            final long total = connection.getContentLength();
            long done = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect within one read.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    // Example: with total 70000 and full 8192-byte reads, progress is reported at
                    // 65536 after eight reads and again at 70000 when the last bytes arrive.
                    if (done - reported >= PROGRESS_STEP || done == total) {
                        reported = done;
                        broadcastManager.sendBroadcast(result(BROADCAST + "PROGRESS", intent)
                                .putExtra(EXTRA + "PROGRESS_BYTES", done)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // Both streams are closed by this point, so the partial file can be deleted.
            if (cancelled) {
                file.delete();
                broadcastManager.sendBroadcast(result(BROADCAST + "CANCELLED", intent));
            } else {
                broadcastManager.sendBroadcast(result(BROADCAST + "DOWNLOADED", intent));
            }
        } catch (IOException e) {
            // The partial or empty file is removed. String.valueOf turns a null message into
            // "null".
            file.delete();
            broadcastManager.sendBroadcast(result(BROADCAST + "ERROR", intent)
                    .putExtra(EXTRA + "ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

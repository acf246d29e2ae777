/*
 * Holds a read-only track list and mutable playback settings, together with two helpers that make
 * Playlist objects. PlaylistStore loads or saves the fields as JSON in a private app file, and
 * PlaylistBuilder assembles them from parallel string arrays. Both helpers keep a volatile state
 * that another thread may set to CANCELLED, and their track loops check it on every pass.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of sounds: its id and configuration, the playback options, position, mode and flags,
 * and its tracks.
 */
public class Playlist {
    final String id;
    final String config;
    int options;
    int position;
    int mode;
    int flags;
    final List<Track> tracks;

    static class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    private Playlist(String id, String config, int options, int position, int mode, int flags,
                     List<Track> tracks) {
        this.id = id;
        this.config = config;
        this.options = options;
        this.position = position;
        this.mode = mode;
        this.flags = flags;
        // unmodifiableList is a read-only view, so callers cannot add or remove tracks through it.
        // The list passed in is not copied.
        this.tracks = Collections.unmodifiableList(tracks);
    }

    /**
     * The playlist that a store loaded.
     */
    Playlist(PlaylistStore store, Context context) {
        // Takes the store's fields as they are, including a partial track list left by a cancelled
        // load.
        this(store.id, store.config, store.options, store.position, store.mode, store.flags,
                store.tracks);
    }

    /**
     * Keeps a playlist in one of the app's files, as a JSON object with the time it was saved.
     */
    static class PlaylistStore {
        enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        volatile StoreState state = StoreState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        long timestamp;
        private String id;
        private String config;
        private int options;
        private int position;
        private int mode;
        private int flags;
        private List<Track> tracks = new ArrayList<Track>();

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            id = playlist.id;
            config = playlist.config;
            options = playlist.options;
            position = playlist.position;
            mode = playlist.mode;
            flags = playlist.flags;
            tracks = playlist.tracks;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it can't
         * be read. Stops early once cancelled.
         */
        void load(Context context, String filename) throws IOException {
            // Set on the calling thread. A cancel from another thread changes it to CANCELLED,
            // which both the track loop and the final check see.
            state = StoreState.RUNNING;
            // openFileInput throws FileNotFoundException for a missing file. failed() returns it
            // unwrapped, so callers can still tell it apart from other IOExceptions.
            try (Scanner in = new Scanner(context.openFileInput(filename), "UTF-8")) {
                // The "\\A" delimiter reads the whole file as one token. An empty file gives "",
                // which JSONObject rejects.
                JSONObject saved = new JSONObject(in.useDelimiter("\\A").hasNext() ? in.next() : "");
                timestamp = saved.getLong("timestamp");
                id = saved.getString("id");
                // save puts a null config, which JSONObject treats as removing the key, so this
                // null fallback restores it.
                config = saved.optString("config", null);
                options = saved.getInt("options");
                position = saved.getInt("position");
                mode = saved.getInt("mode");
                flags = saved.getInt("flags");
                JSONArray savedTracks = saved.getJSONArray("tracks");
                tracks = new ArrayList<Track>();
                // A cancel ends the loop with a partial track list, and the state stays CANCELLED
                // instead of becoming DONE.
                for (int i = 0; i < savedTracks.length() && !isCancelled(); i++) {
                    JSONObject track = savedTracks.getJSONObject(i);
                    tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
            } catch (JSONException | IOException e) {
                // Any failure, even one after a cancellation, ends in FAILED.
                throw failed(e);
            }
            if (!isCancelled()) {
                state = StoreState.DONE;
            }
        }

        /**
         * save has no cancellation check and always ends in DONE or FAILED.
         */
        void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            // Stamped before writing, so the saved time is when the save began. Loaders compare it
            // with their own clock to judge age.
            timestamp = System.currentTimeMillis();
            try (Writer out = new OutputStreamWriter(
                    context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                JSONArray savedTracks = new JSONArray();
                for (Track track : tracks) {
                    savedTracks.put(new JSONObject().put("file", track.file)
                            .put("title", track.title).put("description", track.description)
                            .put("type", track.type));
                }
                out.write(new JSONObject().put("timestamp", timestamp).put("id", id)
                        .put("config", config).put("options", options)
                        .put("position", position).put("mode", mode).put("flags", flags)
                        .put("tracks", savedTracks).toString());
            } catch (JSONException | IOException e) {
                throw failed(e);
            }
            state = StoreState.DONE;
        }

        /**
         * Sets FAILED and returns the exception for the caller to throw, wrapping non-IO ones such
         * as JSONException.
         */
        private IOException failed(Exception e) {
            state = StoreState.FAILED;
            return (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Builds a playlist from lists of tracks on a worker thread; another thread may cancel it.
     */
    static class PlaylistBuilder {
        enum BuilderState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

        /**
         * Changed only through advance and cancel, which share this object's lock. Reads elsewhere
         * rely on the field being volatile.
         */
        volatile BuilderState state = BuilderState.PENDING;
        int options;
        int position;
        int mode;
        int flags;
        private final String id;
        private final String config;
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];

        PlaylistBuilder(String id, String config) {
            this.id = id;
            this.config = config;
        }

        /**
         * The arrays are stored as given, not copied. build checks that all four lengths match.
         */
        PlaylistBuilder withTracks(String[] files, String[] titles, String[] descriptions,
                                   String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Returns null once cancelled, or when the track lists differ in length.
         */
        Playlist build() {
            // Only the first call moves the state out of PENDING, so a builder builds once. Later
            // calls and cancelled builders get null.
            if (!advance(BuilderState.PENDING, BuilderState.RUNNING)) {
                return null;
            }
            final int count = files.length;
            // Example: 3 files with 2 titles sets FAILED and returns null before any track is
            // made.
            if (titles.length != count || descriptions.length != count
                    || trackTypes.length != count) {
                advance(BuilderState.RUNNING, BuilderState.FAILED);
                return null;
            }
            List<Track> tracks = new ArrayList<Track>(count);
            for (int i = 0; i < count && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // This fails when a cancel arrived during the loop, so a partial track list is never
            // returned. A cancel after this point has no effect.
            if (!advance(BuilderState.RUNNING, BuilderState.DONE)) {
                return null;
            }
            // options, position, mode and flags are read only here, so they can be set at any time
            // before build finishes the loop.
            return new Playlist(id, config, options, position, mode, flags, tracks);
        }

        /**
         * Stops a build that is pending or running.
         */
        synchronized void cancel() {
            // A builder that is already DONE, FAILED or CANCELLED keeps its state.
            if (state == BuilderState.PENDING || state == BuilderState.RUNNING) {
                state = BuilderState.CANCELLED;
            }
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        /**
         * A compare-and-set under the same lock that cancel uses, so a cancel and a transition
         * cannot interleave.
         */
        private synchronized boolean advance(BuilderState from, BuilderState to) {
            if (state != from) {
                return false;
            }
            state = to;
            return true;
        }
    }
}

package com.Free.Natural.Sounds.Ringtones.Effects.Budgerigar.Birds;

/**
 * The player's side of the playlist manager: it is told which playlist to play.
 */
final class AudioService {
    /** The playlist to play; null until one is loaded or expanded. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

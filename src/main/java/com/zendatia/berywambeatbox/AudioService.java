package com.zendatia.berywambeatbox;

/**
 * Stand-in for the audio player, which lies outside this part: it keeps only the hooks through
 * which the playlist manager hands it the playlist to play.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

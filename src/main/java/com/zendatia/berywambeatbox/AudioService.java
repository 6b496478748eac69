/*
 * Holds the playlist last handed over by the playlist manager; both hooks only store it.
 */
package com.zendatia.berywambeatbox;

/**
 * The audio player's hooks, through which the playlist manager hands it the playlist to play. The
 * player itself lies outside this part.
 */
public class AudioService {

    /**
     * volatile, so a playlist stored on one thread is seen by readers on another.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
        AudioService.playlist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        AudioService.playlist = playlist;
    }
}

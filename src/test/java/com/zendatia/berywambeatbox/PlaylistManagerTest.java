/*
 * Tests the playlist manager service: expanding the current playlist from string-array resources,
 * saving it to a file, loading it back, and the status it keeps in shared preferences. The track
 * data comes from string arrays in android.R. setUp installs an empty playlist with id "mix" and
 * name "Mix"; tearDown clears the current playlist and deletes mix.json. run starts an intent,
 * waits for the given broadcast or an error, and returns the status read afterwards. Tests then
 * check broadcasts, the current playlist and AudioService.playlist.
 */
package com.zendatia.berywambeatbox;

import static com.zendatia.berywambeatbox.Audioplayer_1590328821_831a477179_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The array whose entries become the tracks' files; its length sets the number of tracks.
     */
    private static final int FILES = android.R.array.emailAddressTypes;
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_EXPANDED,
                BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR);
        // The playlist has id "mix", source "source" and no tracks, so only an expansion gives it
        // any.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("mix", "source");
        expander.name = "Mix";
        setCurrentPlaylist(expander.withTracks(new String[0], null, null, null).build());
    }

    @After
    public void tearDown() {
        host.close();
        setCurrentPlaylist(null);
        host.app.deleteFile("mix.json");
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, Audioplayer_1590328821_831a477179_PlaylistManager.class);
    }

    private String run(Intent intent, String until) throws InterruptedException {
        host.start(intent);
        host.runUntil(() -> host.last(until) != null || host.last(BROADCAST_ERROR) != null);
        // The status is read after the wait, so it is this run's final status, for example SAVED
        // after a save.
        return readStatus(host.app).name();
    }

    private void expandAndSave() throws InterruptedException {
        // With SAVE_AFTER_EXPANDING and a file name, expansion goes on to save mix.json, so
        // waiting for SAVED covers both steps.
        run(intent(ACTION_EXPAND_PLAYLIST).putExtra(FILES_RES_ID_KEY, FILES)
                .putExtra(TITLES_RES_ID_KEY, android.R.array.phoneTypes)
                .putExtra(DESCRIPTIONS_RES_ID_KEY, android.R.array.organizationTypes)
                .putExtra(TRACK_TYPES_RES_ID_KEY, android.R.array.postalAddressTypes)
                .putExtra(SAVE_AFTER_EXPANDING_KEY, true).putExtra(FILENAME_KEY, "mix.json"), BROADCAST_PLAYLIST_SAVED);
    }

    @Test
    public void expandsAndSaves() throws Exception {
        expandAndSave();
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), host.actions());
        String[] files = host.app.getResources().getStringArray(FILES);
        Playlist playlist = getCurrentPlaylist();
        assertEquals(files.length, playlist.tracks.size());
        // Track i takes entry i of each array; entry 1 checks this past the first item.
        assertEquals(files[1], playlist.tracks.get(1).file);
        assertEquals(host.app.getResources().getStringArray(android.R.array.phoneTypes)[1], playlist.tracks.get(1).title);
        assertEquals("Mix", playlist.name);
        // The expanded playlist is the very object AudioService plays from.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadsASavedPlaylist() throws Exception {
        expandAndSave();
        // A new host and no current playlist mean the load can only come from mix.json on disk.
        host.close();
        setCurrentPlaylist(null);
        host = new AndroidHost(BROADCAST_PLAYLIST_LOADED, BROADCAST_ERROR);

        // A load within the age limit reports FRESH, and the loaded broadcast carries the playlist
        // id.
        assertEquals("FRESH", run(createLoadIntent(host.app, "mix.json"), BROADCAST_PLAYLIST_LOADED));
        assertEquals("mix", host.last(BROADCAST_PLAYLIST_LOADED).getStringExtra(PLAYLIST_ID_KEY));
        Playlist playlist = getCurrentPlaylist();
        assertEquals(host.app.getResources().getStringArray(FILES).length, playlist.tracks.size());
        assertEquals("Mix", playlist.name);
        assertEquals(playlist, AudioService.playlist);
    }

    @Test
    public void reportsPlaylistsNotLoaded() throws Exception {
        expandAndSave();
        // The 5 ms sleep makes the file written just before older than the 1 ms maximum age, so
        // the load reports STALE.
        Thread.sleep(5);
        assertEquals("STALE", run(intent(ACTION_LOAD_PLAYLIST).putExtra(FILENAME_KEY, "mix.json")
                .putExtra(MAX_AGE_MILLISECS_KEY, 1L), BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals("STALE", host.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(STATUS_EXTRA_KEY));

        host.broadcasts.clear();
        // A file that was never saved gives NOT_FOUND, also sent in the broadcast's status extra.
        assertEquals("NOT_FOUND", run(createLoadIntent(host.app, "none.json"), BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals("NOT_FOUND", host.last(BROADCAST_PLAYLIST_NOT_LOADED).getStringExtra(STATUS_EXTRA_KEY));

        host.broadcasts.clear();
        // Without a file name, the load fails as ERROR_LOADING and only the error broadcast is
        // sent.
        assertEquals("ERROR_LOADING", run(intent(ACTION_LOAD_PLAYLIST), BROADCAST_PLAYLIST_NOT_LOADED));
        assertEquals(Arrays.asList(BROADCAST_ERROR), host.actions());
    }

    @Test
    public void refusesToExpandWithoutAPlaylist() throws Exception {
        setCurrentPlaylist(null);
        // With no current playlist there is nothing to expand: ERROR_EXPANDING and no expanded
        // broadcast.
        assertEquals("ERROR_EXPANDING", run(intent(ACTION_EXPAND_PLAYLIST), BROADCAST_PLAYLIST_EXPANDED));
        assertEquals(Arrays.asList(BROADCAST_ERROR), host.actions());
    }

    @Test
    public void savesThePlaylist() throws Exception {
        assertEquals("SAVED", run(intent(ACTION_SAVE_PLAYLIST).putExtra(FILENAME_KEY, "mix.json"), BROADCAST_PLAYLIST_SAVED));
        assertTrue(host.app.getFileStreamPath("mix.json").exists());
        host.broadcasts.clear();
        // Without a file name, the save fails as ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent(ACTION_SAVE_PLAYLIST), BROADCAST_PLAYLIST_SAVED));
    }

    @Test
    public void cancelsALoad() throws Exception {
        expandAndSave();
        host.broadcasts.clear();
        // A cancel sent before the load leaves the status at CANCELLED_LOADING, with no LOADED
        // broadcast.
        host.start(intent(ACTION_CANCEL));
        assertEquals("CANCELLED_LOADING", run(createLoadIntent(host.app, "mix.json"), BROADCAST_PLAYLIST_LOADED));
        assertNull(host.last(BROADCAST_PLAYLIST_LOADED));
    }

    @Test
    public void reportsTheStatus() throws Exception {
        // Before any work, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(host.app));
        expandAndSave();
        assertEquals(PlaylistStatus.SAVED, readStatus(host.app));
        assertFalse(isExpanding(host.app) || isLoadingOrExpanding(host.app) || isSavingOrExpanding(host.app));
        // what an instance that stopped in the midst of its work leaves
        String[] running = {"EXPANDING", "LOADING", "SAVING"};
        for (String status : running) {
            // The status is written straight into the manager's preferences under STATUS_KEY.
            // commit writes at once, so the checks below see it.
            host.app.getSharedPreferences("com.zendatia.berywambeatbox.Audioplayer_1590328821_831a477179.PlaylistManager", 0)
                    .edit().putString(STATUS_KEY, status).commit();
            // EXPANDING counts as both loading-or-expanding and saving-or-expanding; LOADING
            // counts only for the first, SAVING only for the second.
            assertEquals(status.equals("EXPANDING"), isExpanding(host.app));
            assertEquals(!status.equals("SAVING"), isLoadingOrExpanding(host.app));
            assertEquals(!status.equals("LOADING"), isSavingOrExpanding(host.app));
        }
    }
}

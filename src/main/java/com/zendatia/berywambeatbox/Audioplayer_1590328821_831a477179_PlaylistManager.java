package com.zendatia.berywambeatbox;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing user playlists.
 * Handles asynchronous requests (expressed as {@link Intent}s) on demand.
 * Send broadcasts to indicate the status of the request.
 */
public class Audioplayer_1590328821_831a477179_PlaylistManager extends IntentService {
    /**
     * The prefix of all actions and broadcasts.
     */
    private final static String ACTION_PREFIX =
            "com.zendatia.berywambeatbox.Audioplayer_1590328821_831a477179.PlaylistManager.";

    /**
     * The status is saved in this private preferences file so that readStatus can report it to
     * other components without binding to the service.
     */
    private final static String PREF_FILE_NAME =
            "com.zendatia.berywambeatbox.Audioplayer_1590328821_831a477179.PlaylistManager";

    /** The preference key under which the current status is stored. */
    public static final String STATUS_KEY = "STATUS";

    /**
     * An {@link Intent} action to load a user playlist asynchronously.
     * Accepted extras are {@link #FILENAME_KEY} (required) and
     * {@link #MAX_AGE_MILLISECS_KEY} as a Long (0 means unlimited).
     */
    public static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";

    /**
     * An {@link Intent} action to expand the current {@link Playlist}'s tracks from string array
     * resources asynchronously.
     * Accepted extras are {@link #FILES_RES_ID_KEY}, {@link #TITLES_RES_ID_KEY},
     * {@link #DESCRIPTIONS_RES_ID_KEY} and {@link #TRACK_TYPES_RES_ID_KEY}.
     * Can accept {@link #SAVE_AFTER_EXPANDING_KEY} as a Boolean.
     * If {@link #SAVE_AFTER_EXPANDING_KEY} is true, then the {@link #FILENAME_KEY} Intent Extra
     * must include a valid filename.
     */
    public static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";

    /**
     * An {@link Intent} action to write the contents of the current {@link Playlist} to a file
     * asynchronously.
     * Requires the {@link #FILENAME_KEY} Intent Extra to include a valid filename.
     */
    public static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";

    /** An {@link Intent} action to cancel any outstanding load or expand operation. */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /** An Intent Extra key for a filename. */
    public static final String FILENAME_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.FILENAME";

    /** An Intent Extra key for a {@link Playlist} identifier. */
    public static final String PLAYLIST_ID_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.PLAYLIST_ID";

    /** An Intent Extra key for the current status. */
    public static final String STATUS_EXTRA_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.STATUS";

    /** An Intent Extra key for a playlist load operation's max age parameter. */
    public static final String MAX_AGE_MILLISECS_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** An Intent Extra key for a file resource identifier. */
    public static final String FILES_RES_ID_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.FILES_RES_ID";

    /** An Intent Extra key for a title resource identifier. */
    public static final String TITLES_RES_ID_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.TITLES_RES_ID";

    /** An Intent Extra key for a description resource identifier. */
    public static final String DESCRIPTIONS_RES_ID_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** An Intent Extra key for a track type resource identifier. */
    public static final String TRACK_TYPES_RES_ID_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** An Intent Extra key for a save after expand flag. */
    public static final String SAVE_AFTER_EXPANDING_KEY = "com.zendatia.berywambeatbox.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** An {@link Intent} action indicating that the requested {@link Playlist} has been loaded. */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

    /** An {@link Intent} action indicating that the requested {@link Playlist} has not been loaded. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    /** An {@link Intent} action indicating that the requested {@link Playlist} has been expanded. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    /** An {@link Intent} action indicating that the requested {@link Playlist} has been saved. */
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /** An {@link Intent} action indicating that an error has occurred. */
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * This is static so that the loaded or expanded playlist outlives each short-lived service
     * instance. The expand and save actions work on whatever was last stored here.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcaster;

    /**
     * This is written on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1590328821_831a477179_PlaylistManager() {
        super("Audioplayer_1590328821_831a477179_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * These are replaced on each request and used from both the main thread (cancel, destroy) and
     * the worker thread, hence volatile. cancelled is never reset, so once set it affects every
     * later request this instance handles.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;

    @Override
    public void onDestroy() {
        // savePlaylist reuses playlistLoader for writing, so a save in progress is left alone.
        // Load and expand jobs are cancelled when the service goes away.
        if (this.status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null) {
                boolean isLoading = this.playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.LOADING;
                boolean isPending = this.playlistLoader.loadState == Playlist.PlaylistLoader.LoadState.PENDING;
                if (isLoading || isPending) {
                    this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (this.playlistExpander != null) {
            boolean isExpanding = this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING;
            boolean isPending = this.playlistExpander.state == Playlist.PlaylistExpander.ExpandState.PENDING;
            if (isExpanding || isPending) {
                this.playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent runs queued
            // requests one at a time. There, a cancel intent would wait until the job it targets
            // had finished.
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistLoader != null) {
                    this.playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent a client Intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // Start loading a playlist file.
                setStatus(PlaylistStatus.LOADING);

                String playlistFilename = intent.getStringExtra(FILENAME_KEY);
                // Without this extra, a loaded playlist older than one day counts as stale. A
                // value of 0 disables the age check.
                long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_KEY,
                        DateUtils.DAY_IN_MILLIS);

                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                } else {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
                    // This is checked after loadPlaylist returns, so a cancel that arrived during
                    // the load discards even a successful result. An expander that failed in an
                    // earlier expand request also leads here.
                    if (cancelled || (this.playlistLoader != null && this.playlistLoader.isFailed())
                            || (this.playlistExpander != null && this.playlistExpander.isFailed())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is stored before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_KEY, playlistFilename);
                        broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlist.playlistId);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(STATUS_EXTRA_KEY, this.status.name());
                        broadcastIntent.putExtra(FILENAME_KEY, playlistFilename);
                        this.broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Start expanding the current playlist.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist;
                String currentPlaylistId;
                // Expanding needs a playlist loaded or expanded earlier. Without one, the request
                // ends with ERROR_EXPANDING.
                Playlist currentPlaylistState = getCurrentPlaylist();
                if (currentPlaylistState != null) {
                    currentPlaylistId = currentPlaylistState.playlistId;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each of these extras must name a string-array resource. The 0 default is not a
                // valid resource id, and getStringArray throws for it.
                int filesResId = intent.getIntExtra(FILES_RES_ID_KEY, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID_KEY, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_KEY, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_KEY, 0);
                String playlistFilename = intent.getStringExtra(FILENAME_KEY);
                // An empty filename turns saving off. A missing (null) filename with the flag set
                // still reaches savePlaylist and ends as ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(playlistFilename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_KEY, false);

                if (this.cancelled) {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistState.playlistId);
                } else {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander starts from the current playlist's id and source name
                        // and copies its name, description, genre and image. It then takes the
                        // tracks from the four arrays.
                        this.playlistExpander = new Playlist.PlaylistExpander(
                                currentPlaylistState.playlistId, currentPlaylistState.sourceName);
                        String[] fileArray, titleArray, descriptionArray, trackTypeArray;
                        fileArray = res.getStringArray(filesResId);
                        titleArray = res.getStringArray(titlesResId);
                        descriptionArray = res.getStringArray(descriptionsResId);
                        trackTypeArray = res.getStringArray(trackTypesResId);

                        this.playlistExpander.name = currentPlaylistState.name;
                        this.playlistExpander.description = currentPlaylistState.description;
                        this.playlistExpander.genre = currentPlaylistState.genre;
                        this.playlistExpander.imageFilename = currentPlaylistState.image;
                        expandedPlaylist = this.playlistExpander.withTracks(fileArray,
                                titleArray, descriptionArray, trackTypeArray).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }

                // A failed expansion is reported as CANCELLED_EXPANDING and returns before
                // EXPANDED is set.
                if (this.playlistExpander != null && this.playlistExpander.isFailed()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistState.playlistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(PLAYLIST_ID_KEY, expandedPlaylist.playlistId);
                    this.broadcaster.sendBroadcast(broadcastIntent);

                    // Saving comes after the EXPANDED broadcast, so receivers get that broadcast
                    // before SAVED or ERROR.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, playlistFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                String playlistFilename = intent.getStringExtra(FILENAME_KEY);
                // This saves whatever playlist was last loaded or expanded. With none,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, playlistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Create a PlaylistLoader.
        this.playlistLoader = new Playlist.PlaylistLoader();
        try {
            // The time is captured before load so that time spent loading does not count
            // toward the playlist's age.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, filename);

            // We use exceptions with load() to notify the caller that the operation was not
            // successful; however, we have this extra check to handle the case where successful
            // exit from load() is associated with a failure anyway.
            if (!this.playlistLoader.isFailed()) {
                boolean isFailed = this.playlistLoader.loadState
                        == Playlist.PlaylistLoader.LoadState.FAILED;
                if (!isFailed) {
                    long age = now - this.playlistLoader.timestamp;
                    // Example: with maxAge 86,400,000 (one day) and a timestamp 90,000,000 ms
                    // before now, age is 90,000,000, so the result is STALE and no playlist. A
                    // timestamp later than now (negative age) is also STALE. With maxAge 0,
                    // neither test applies.
                    if (maxAgeMilliSecs > 0L && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // We are good to try getting a playlist from what we loaded.
                        playlist = new Playlist(this.playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must stay
            // before the general one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    // Writes a playlist to the given file, either on an explicit save request or after
    // expanding a playlist.
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        // A null playlist or a null or empty filename skips to the ERROR_SAVING path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set again here because the save after expanding arrives with status
            // EXPANDED.
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field, which is why onDestroy does not cancel the loader
            // while the status is SAVING.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            try {
                this.playlistLoader.save(this, filename);
                saved = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Any failure, including an IOException from save, ends as ERROR_SAVING with the filename,
        // which may be null.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    // Status and broadcast routines.

    private void setStatus(PlaylistStatus newStatus) {
        // The status is kept in memory for broadcasts and persisted for readStatus. Callers set it
        // before calling broadcastError, which reads it.
        this.status = newStatus;
        persistStatus(STATUS_KEY, newStatus);
    }

    private void persistStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEd = prefs.edit();
            if (prefsEd != null) {
                prefsEd.putString(key, playlistStatus.name());
                // commit writes synchronously, so readStatus in another component sees the new
                // value as soon as setStatus returns. This runs on the worker thread.
                prefsEd.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been persisted. Otherwise it returns the last status any
     * instance recorded, which stays in the file after the service stops.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // Only persistStatus writes this key, and always with an enum name, so valueOf can
                // parse it back.
                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null,
                context, Audioplayer_1590328821_831a477179_PlaylistManager.class);
        intent.putExtra(FILENAME_KEY, filename);
        // A value of 0 disables the age check, overriding the one-day default used when the extra
        // is absent.
        intent.putExtra(MAX_AGE_MILLISECS_KEY, 0L);

        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_KEY, filename);
        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reports the status current at send time, so setStatus must be called first.
        broadcastIntent.putExtra(STATUS_EXTRA_KEY, this.status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_KEY, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_KEY, playlistId);
        }

        this.broadcaster.sendBroadcast(broadcastIntent);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}

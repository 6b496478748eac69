/*
 * Models a playlist as metadata plus an ordered list of tracks, and gives two ways to make one.
 * PlaylistLoader reads a JSON file from the app's private files, after which the
 * Playlist(PlaylistLoader, Context) constructor builds the playlist from the parsed object; the
 * same loader, given a playlist, writes that object back with a fresh timestamp. PlaylistExpander
 * builds a playlist from parallel arrays of files, titles, descriptions and types. Both carry a
 * volatile state that another thread can set to CANCELLED while the work runs.
 */
package com.zendatia.berywambeatbox;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A user playlist and its tracks. Its file form, a JSON object, is written by
 * {@link PlaylistLoader#save} and read back by {@link #Playlist(PlaylistLoader, Context)}.
 */
public class Playlist {

    /**
     * Unchangeable once built; when read from a file, missing keys become empty strings.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String playlistId;
    public final String sourceName;
    public String name;
    public String description;
    public String genre;
    public String image;
    /**
     * Keeps tracks in file or array order.
     */
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Used by the file constructor and by PlaylistExpander, which set the other fields afterwards.
     */
    private Playlist(String playlistId, String sourceName) {
        this.playlistId = playlistId;
        this.sourceName = sourceName;
    }

    /**
     * Makes the playlist from what the loader read.
     */
    Playlist(PlaylistLoader loader, Context context) {
        // The loader's load must have succeeded first, since json is set nowhere else; optString
        // turns a missing key into an empty string.
        this(loader.json.optString("playlistId"), loader.json.optString("sourceName"));
        JSONObject json = loader.json;
        this.name = json.optString("name");
        this.description = json.optString("description");
        this.genre = json.optString("genre");
        this.image = json.optString("image");
        JSONArray tracks = json.optJSONArray("tracks");
        // A missing tracks array gives a playlist with no tracks.
        for (int i = 0; tracks != null && i < tracks.length(); ++i) {
            JSONObject track = tracks.optJSONObject(i);
            this.tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("type")));
        }
    }

    /**
     * Reads a playlist from, or writes one to, the app's private files.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, LOADING, LOADED, FAILED, CANCELLED
        }

        /**
         * volatile, so a CANCELLED set by another thread during load is seen, and kept, by the
         * check after the read.
         */
        volatile LoadState loadState = LoadState.PENDING;
        /**
         * When the loaded file was saved.
         */
        long timestamp;
        /**
         * Set only by a successful load; the Playlist constructor reads it.
         */
        private JSONObject json;
        /**
         * Set only by the one-argument constructor; save needs it.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file, IOException when it can't be
         * read.
         */
        void load(Context context, String filename) throws IOException {
            this.loadState = LoadState.LOADING;
            try {
                // The same whole-file read as AudioCacheFileService.readCache.
                byte[] data = new byte[(int) context.getFileStreamPath(filename).length()];
                DataInputStream in = new DataInputStream(context.openFileInput(filename));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                this.json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                // A file without a numeric timestamp fails the load.
                this.timestamp = this.json.getLong("timestamp");
            } catch (IOException | JSONException e) {
                this.loadState = LoadState.FAILED;
                // JSONException is wrapped so callers catch IOException only; the state is FAILED
                // either way.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            // Becomes LOADED only if nothing changed the state meanwhile, so a cancel made during
            // the read is not overwritten.
            if (this.loadState == LoadState.LOADING) {
                this.loadState = LoadState.LOADED;
            }
        }

        void save(Context context, String filename) throws IOException {
            try {
                JSONArray tracks = new JSONArray();
                for (Track track : this.playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // org.json drops a key whose put value is null, so a null name or genre reads back
                // as an empty string.
                JSONObject json = new JSONObject()
                        .put("timestamp", System.currentTimeMillis())
                        .put("playlistId", this.playlist.playlistId)
                        .put("sourceName", this.playlist.sourceName)
                        .put("name", this.playlist.name)
                        .put("description", this.playlist.description)
                        .put("genre", this.playlist.genre)
                        .put("image", this.playlist.image)
                        .put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier content; the timestamp records this save's
                // time, which load reads back.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                // Only the puts can throw JSONException here; it is wrapped as IOException for the
                // caller.
                throw new IOException(e);
            }
        }

        /**
         * True once the load was cancelled.
         */
        boolean isFailed() {
            // Only CANCELLED counts; a load that ended FAILED makes this false.
            return this.loadState == LoadState.CANCELLED;
        }
    }

    /**
     * Builds a playlist with one track for each file of the given arrays.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, FAILED, CANCELLED
        }

        /**
         * volatile, so a cancel called from another thread is seen by build between tracks.
         */
        volatile ExpandState state = ExpandState.PENDING;
        private final String playlistId;
        private final String sourceName;
        String name;
        String description;
        String genre;
        String imageFilename;
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        PlaylistExpander(String playlistId, String sourceName) {
            this.playlistId = playlistId;
            this.sourceName = sourceName;
        }

        /**
         * Keeps the array references as given and returns this for chaining; only files is
         * required, and the others may be null or shorter.
         */
        PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /**
         * Null when cancelled, or when there are no files to expand (FAILED).
         */
        Playlist build() {
            // A cancel made before build starts returns null and leaves the state CANCELLED.
            if (this.state == ExpandState.CANCELLED) {
                return null;
            }
            this.state = ExpandState.RUNNING;
            // Without files there is nothing to expand, so the state becomes FAILED.
            if (this.files == null) {
                this.state = ExpandState.FAILED;
                return null;
            }
            Playlist playlist = new Playlist(this.playlistId, this.sourceName);
            playlist.name = this.name;
            playlist.description = this.description;
            playlist.genre = this.genre;
            playlist.image = this.imageFilename;
            for (int i = 0; i < this.files.length; ++i) {
                // Checked before each track, so a cancel from another thread stops the build at
                // the next track and discards the partial playlist.
                if (this.state == ExpandState.CANCELLED) {
                    return null;
                }
                playlist.tracks.add(new Track(this.files[i], valueAt(this.titles, i),
                        valueAt(this.descriptions, i), valueAt(this.trackTypes, i)));
            }
            this.state = ExpandState.EXPANDED;
            return playlist;
        }

        private static String valueAt(String[] values, int index) {
            // Example: three files and two titles give the third track an empty title; a null
            // array gives empty strings throughout.
            return values != null && index < values.length ? values[index] : "";
        }

        void cancel() {
            this.state = ExpandState.CANCELLED;
        }

        /**
         * True once cancelled, or when the expansion failed.
         */
        boolean isFailed() {
            // Unlike PlaylistLoader.isFailed, FAILED counts too.
            return this.state == ExpandState.CANCELLED || this.state == ExpandState.FAILED;
        }
    }
}
